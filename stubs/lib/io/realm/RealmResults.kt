// Stand-in for Realm's RealmResults, written for this build. It is a live read-only List over the
// in-memory store: reads re-run its query after each commit (inside a write, on every read).
// Listeners are called after every commit of the store, whether or not these results changed.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) :
    AbstractList<E>(), OrderedRealmCollection<E> {

    @Volatile private var cache: Pair<Long, List<E>>? = null

    private fun snapshot(): List<E> {
        val store = query.store
        val version = store.version
        cache?.let { (cached, list) -> if (cached == version && !store.isWriting) return list }
        return query.run().also { if (!store.isWriting) cache = version to it }
    }

    override val size get() = snapshot().size

    override fun get(index: Int) = snapshot()[index]

    override fun iterator() = snapshot().iterator()

    /** A query over the objects of these results (as they are when it runs). */
    fun where(): RealmQuery<E> = query.where { snapshot() }

    fun sort(fieldName: String): RealmResults<E> = RealmResults(query.copy().sort(fieldName))

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = RealmResults(query.copy().sort(fieldName, sortOrder))

    /** Deletes these objects from the store; must run inside a transaction. */
    fun deleteAllFromRealm(): Boolean = snapshot().let { query.store.delete(it); it.isNotEmpty() }

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) =
        query.store.addListener(this, listener) { listener.onChange(this, NoChangeDetails) }

    fun removeAllChangeListeners() = query.store.removeListeners(this)

    internal fun removeChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) =
        query.store.removeListeners(this, listener)

    /** This stand-in does not work out which rows changed. */
    private object NoChangeDetails : OrderedCollectionChangeSet
}
