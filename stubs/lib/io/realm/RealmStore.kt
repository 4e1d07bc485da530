// Stand-in for Realm's storage engine, written for this build: an in-memory store per configuration
// name, holding the model objects themselves (by reference, no copies, no proxies, no files).
// Transactions take one lock per store; change listeners fire after each commit, on the main looper.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** The stored fields of a model class: its declared instance fields up to [RealmObject], by name. */
private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

internal fun realmFields(type: Class<*>): List<Field> = fieldCache.getOrPut(type) {
    generateSequence<Class<*>>(type) { it.superclass }
        .takeWhile { it != RealmObject::class.java && it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
}

internal fun realmField(type: Class<*>, name: String): Field? = realmFields(type).firstOrNull { it.name == name }

private fun isLink(field: Field) = RealmObject::class.java.isAssignableFrom(field.type)

private fun identitySet() = Collections.newSetFromMap(IdentityHashMap<RealmObject, Boolean>())

internal class RealmStore(private val name: String, private val schema: Set<Class<*>>?) {
    private val lock = ReentrantLock()
    private val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private val listeners = CopyOnWriteArrayList<Registration>()
    @Volatile private var writer: Thread? = null

    /** Raised at each commit; live results re-run their query when it changes. */
    @Volatile var version = 0L
        private set

    val isWriting get() = writer === Thread.currentThread()

    private class Registration(val results: RealmResults<*>, val key: Any, val onChange: () -> Unit)

    fun <T> read(block: () -> T): T = lock.withLock(block)

    fun checkSchema(type: Class<*>) {
        require(schema == null || type in schema) { "${type.simpleName} is not part of the schema for this Realm ($name)." }
    }

    fun <E : RealmObject> all(type: Class<E>): List<E> = read {
        @Suppress("UNCHECKED_CAST")
        (objects[type]?.toList() ?: emptyList()) as List<E>
    }

    /** Runs [block] as one write transaction; on an exception the object lists are rolled back. */
    fun write(block: () -> Unit) {
        check(!isWriting) { "The Realm $name is already in a write transaction." }
        lock.withLock {
            writer = Thread.currentThread()
            val backup = objects.mapValues { it.value.toList() }
            try {
                block()
                // A stored object may have been given a link to a new object by a plain setter.
                val seen = identitySet()
                objects.values.flatMap { it.toList() }.forEach { put(it, true, seen) }
                version++
            } catch (e: Throwable) {
                objects.values.flatten().forEach { it.realmStore = null }
                objects.clear()
                backup.forEach { (type, list) -> objects[type] = list.toMutableList() }
                backup.values.flatten().forEach { it.realmStore = this }
                throw e
            } finally {
                writer = null
            }
        }
        notifyListeners()
    }

    private fun checkWrite() = check(isWriting) { "Cannot modify managed objects outside of a write transaction." }

    /**
     * Stores [obj] and, through its link fields, the objects it links to. An object with the
     * primary key of a stored one replaces it ([update]) or is refused.
     */
    fun put(obj: RealmObject, update: Boolean, seen: MutableSet<RealmObject> = identitySet()) {
        checkWrite()
        if (!seen.add(obj)) return
        if (obj.realmStore !== this) {
            checkSchema(obj.javaClass)
            val list = objects.getOrPut(obj.javaClass) { mutableListOf() }
            val key = realmFields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
            val index = key?.let { k -> list.indexOfFirst { k.get(it) == k.get(obj) } } ?: -1
            if (index >= 0) {
                require(update) { "Primary key value already exists: ${key!!.get(obj)}" }
                val old = list[index]
                list[index] = obj
                old.realmStore = null
                relink { if (it === old) obj else it }
            } else {
                list += obj
            }
            obj.realmStore = this
            bindLinkingObjects(obj)
        }
        realmFields(obj.javaClass).filter(::isLink).forEach { f -> (f.get(obj) as RealmObject?)?.let { put(it, update, seen) } }
    }

    fun delete(doomed: Collection<RealmObject>) {
        checkWrite()
        val gone = identitySet().apply { addAll(doomed.filter { it.realmStore === this@RealmStore }) }
        if (gone.isEmpty()) return
        objects.values.forEach { list -> list.removeAll { it in gone } }
        gone.forEach { it.realmStore = null }
        relink { if (it in gone) null else it }
    }

    fun deleteAll() {
        checkWrite()
        objects.values.flatten().forEach { it.realmStore = null }
        objects.clear()
    }

    /** Sets every link field of every stored object to [map] of its value. */
    private fun relink(map: (RealmObject) -> RealmObject?) {
        for (o in objects.values.flatten()) for (f in realmFields(o.javaClass).filter(::isLink)) {
            val target = f.get(o) as RealmObject? ?: continue
            val mapped = map(target)
            if (mapped !== target) f.set(o, mapped)
        }
    }

    /** Fills each @LinkingObjects field with the live results of the objects linking to [obj]. */
    private fun bindLinkingObjects(obj: RealmObject) {
        for (f in realmFields(obj.javaClass)) {
            val origin = f.getAnnotation(LinkingObjects::class.java) ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = (f.genericType as ParameterizedType).actualTypeArguments[0] as Class<RealmObject>
            val link = requireNotNull(realmField(type, origin.value)) { "No field '${origin.value}' in ${type.simpleName}." }
            f.set(obj, RealmQuery(this, type) { all(type) }.matching { link.get(it) === obj }.findAll())
        }
    }

    fun addListener(results: RealmResults<*>, key: Any, onChange: () -> Unit) {
        listeners += Registration(results, key, onChange)
    }

    fun removeListeners(results: RealmResults<*>, key: Any? = null) {
        listeners.removeAll { it.results === results && (key == null || it.key === key) }
    }

    /** Calls every listener on the main thread: directly when on it, else posted to it. */
    private fun notifyListeners() {
        for (registration in listeners) {
            val call = { if (registration in listeners) registration.onChange() }
            val main = Looper.getMainLooper()
            if (Looper.myLooper() == main) call() else Handler(main).post(call)
        }
    }
}
