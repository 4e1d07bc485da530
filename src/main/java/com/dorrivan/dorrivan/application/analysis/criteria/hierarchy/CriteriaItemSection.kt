/*
 * Builds lists of titled sections from criteria tree items for display. fromItems keeps the list
 * flat and starts a new section whenever the first letter of the caption changes. fromSearchItems
 * walks the whole tree depth-first, pairs each item with the captions of its ancestors, then
 * groups items by that ancestor path. The two private helpers are used only on that search path,
 * with flattening first and grouping second.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import java.util.Locale

data class CriteriaItemSection(
    val title: String,
    val items: List<CriteriaTreeItem>,
) {
    companion object {
        /**
         * Groups only neighbouring items, so the order of the input matters: captions "apple",
         * "Avocado", "banana", "almond" give sections A(2), B(1), A(1). A null or empty caption
         * gives the key "".
         */
        fun fromItems(items: List<CriteriaTreeItem>): List<CriteriaItemSection> {
            val result = mutableListOf<Pair<String, MutableList<CriteriaTreeItem>>>()

            items.forEach { item ->
                val key = item.caption?.uppercase(Locale.getDefault())?.firstOrNull()?.toString() ?: ""
                val lastPair = result.lastOrNull()
                if (lastPair?.first == key) {
                    lastPair.second.add(item)
                    return@forEach
                }
                result.add(Pair(key, mutableListOf(item)))
            }

            return result.map {
                CriteriaItemSection(
                    title = it.first,
                    items = it.second
                )
            }
        }

        /**
         * Top-level items have an empty ancestor path, so their section title is "" and it sorts
         * first. Sections whose titles differ only in case keep their grouping order, because the
         * sort is stable.
         */
        fun fromSearchItems(searchItems: List<CriteriaTreeItem>): List<CriteriaItemSection> {
            return dictionaryFromResults(searchResultItemsFromItems(searchItems, listOf())).map {
                CriteriaItemSection(
                    title = it.key,
                    items = it.value
                )
            }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        }

        /**
         * Pre-order: each item comes before its descendants. An item with no caption adds nothing
         * to its children's path.
         */
        private fun searchResultItemsFromItems(items: List<CriteriaTreeItem>, titles: List<String>): List<Pair<List<String>, CriteriaTreeItem>> {
            val searchResultItems = mutableListOf<Pair<List<String>, CriteriaTreeItem>>()

            items.forEach { item ->
                val subTitles = item.caption?.let { listOf(it) } ?: listOf()
                searchResultItems += mutableListOf(Pair(titles, item)).apply {
                    addAll(searchResultItemsFromItems(item.children ?: listOf(), titles + subTitles))
                }
            }

            return searchResultItems
        }

        private fun dictionaryFromResults(results: List<Pair<List<String>, CriteriaTreeItem>>): Map<String, MutableList<CriteriaTreeItem>> {
            // Groups items by their joined parent captions, keeping insertion order
            val dictionary = mutableMapOf<String, MutableList<CriteriaTreeItem>>()
            results.forEach { result ->
                val key = result.first.joinToString(", ")
                // The first item for a path creates that path's list.
                if (dictionary[key] == null) {
                    dictionary[key] = mutableListOf()
                }
                dictionary[key]?.add(result.second)
            }

            return dictionary
        }
    }
}
