// Stand-in for Realm's Kotlin extensions (io.realm.kotlin), written for this build over the
// in-memory store's Realm.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = where(T::class.java)

inline fun <reified T : RealmObject> Realm.createObject(): T = createObject(T::class.java)
