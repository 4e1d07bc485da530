// Stand-in for Realm's Realm class, written for this build. Every configuration name has one
// in-memory store, shared by all its instances and threads (no files, no encryption, no per-thread
// snapshots); Realm.init empties them all. Objects are stored by reference, not copied.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor(private val store: RealmStore) {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        store.checkSchema(clazz)
        return RealmQuery(store, clazz) { store.all(clazz) }
    }

    /** Runs [transaction] under the store's write lock, then calls the change listeners. */
    fun executeTransaction(transaction: Transaction) = store.write { transaction.execute(this) }

    /** Stores [obj] and the objects it links to; a stored primary key value is refused. */
    fun insert(obj: RealmObject) = store.put(obj, update = false)

    /** Stores [obj] and the objects it links to, replacing any stored one with its primary key. */
    fun insertOrUpdate(obj: RealmObject) = store.put(obj, update = true)

    fun insertOrUpdate(objects: Collection<RealmObject>) = objects.forEach { store.put(it, update = true) }

    /** Like [insertOrUpdate], and returns [obj] itself: there is no separate managed copy. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = obj.also { store.put(it, update = true) }

    /** Stores and returns a new object of a class without a primary key. */
    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        require(realmFields(clazz).none { it.isAnnotationPresent(PrimaryKey::class.java) }) {
            "${clazz.simpleName} has a primary key: create it with its key and insert it instead."
        }
        return clazz.getDeclaredConstructor().newInstance().also { store.put(it, update = false) }
    }

    fun deleteAll() = store.deleteAll()

    companion object {
        private val stores = ConcurrentHashMap<String, RealmStore>()
        @Volatile private var initialized = false
        @Volatile internal var defaultConfiguration: RealmConfiguration? = null

        /** Empties every store, so each new Application starts with no data. */
        @JvmStatic
        fun init(context: Context) {
            stores.clear()
            defaultConfiguration = null
            initialized = true
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            check(initialized) { "Call Realm.init(Context) before getting a Realm instance." }
            return Realm(stores.getOrPut(configuration.name) { RealmStore(configuration.name, configuration.schema) })
        }
    }
}
