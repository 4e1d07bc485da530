// Stand-in for Realm's RealmObject, written for this build. Models stay plain objects: the
// in-memory store keeps the very instance (no managed proxy), and this only records which store
// holds it, so writes to its properties are not checked against transactions.
package io.realm

abstract class RealmObject {
    @Transient internal var realmStore: RealmStore? = null

    /** Removes this object from its store (and links to it); must run inside a transaction. */
    fun deleteFromRealm() {
        val store = checkNotNull(realmStore) { "Object not managed by Realm, so it cannot be removed." }
        store.delete(listOf(this))
    }
}
