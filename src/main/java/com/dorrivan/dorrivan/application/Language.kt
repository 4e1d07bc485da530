/*
 * Pairs a language key with its display title and builds the list of all languages from two
 * string-array resources matched by index.
 */
package com.dorrivan.dorrivan.application

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.DorrivanApplication

class Language(val key: String, val title: String) {

    companion object {

        val default: Language = Language("w1", "English (Worldwide)")

        /**
         * Rebuilt from resources on every read; languageNameValues needs at least as many entries
         * as languageNameKeys, since each key takes the value at its own index.
         */
        val all: List<Language>
            get() {
                val res = DorrivanApplication.applicationContext.resources
                val languageNameKeys = res.getStringArray(R.array.languageNameKeys)
                val languageNameValues: Array<String> = res.getStringArray(R.array.languageNameValues)

                val languages = mutableListOf<Language>()

                languageNameKeys.forEachIndexed { index, item ->
                    languages.add(Language(item, languageNameValues[index]))
                }

                return languages
            }

        fun getLanguageForKey(key: String) : Language? {
            return all.firstOrNull {
                it.key == key
            }
        }

    }
}
