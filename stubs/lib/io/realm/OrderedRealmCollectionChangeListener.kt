// Stand-in for Realm's collection change listener types, written for this build. The in-memory
// store passes a change set without details (which rows were inserted, deleted or changed).
package io.realm

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}

interface OrderedCollectionChangeSet
