@file:JvmName("RealmHelperKt")

package com.dorrivan.dorrivan.helpers

/**
 * Renaming any of these loses access to the existing encryption key and its encrypted realm.
 */
const val RealmKeyAlias = "Realm"
const val RealmPrefs = "realm_prefs"
const val RealmPrefsAES = "AES_key_encrypted"
