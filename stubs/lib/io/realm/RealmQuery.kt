// Stand-in for Realm's RealmQuery, written for this build with only the conditions the app uses.
// Differences: it filters and sorts the in-memory store's objects in Kotlin, reading fields (and
// link paths such as "parent.rawFolderType") by reflection; strings sort by String.compareTo.
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmObject> internal constructor(
    internal val store: RealmStore,
    private val type: Class<E>,
    private val base: () -> List<E>
) {
    private val conditions = mutableListOf<(E) -> Boolean>()
    private var order: Comparator<E>? = null

    /** The fields along [path], checked against the model classes. */
    private fun fields(path: String): List<Field> {
        var owner: Class<*> = type
        return path.split('.').map { name ->
            val field = realmField(owner, name)
                ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${owner.simpleName}'.")
            field.also { owner = it.type }
        }
    }

    /** Adds a condition on the value at [path]; a null link along the path reads as null. */
    private fun test(path: String, condition: (Any?) -> Boolean) = apply {
        val fields = fields(path)
        conditions += { obj -> condition(valueAt(obj, fields)) }
    }

    private fun valueAt(obj: E, fields: List<Field>) = fields.fold<Field, Any?>(obj) { value, f -> value?.let(f::get) }

    private fun number(value: Any?) = (value as? Number)?.toLong()

    internal fun matching(condition: (E) -> Boolean) = apply { conditions += condition }

    fun equalTo(fieldName: String, value: String?) = test(fieldName) { it == value }

    fun equalTo(fieldName: String, value: Int?) = test(fieldName) { number(it) == value?.toLong() }

    fun notEqualTo(fieldName: String, value: Int?) = test(fieldName) { number(it) != value?.toLong() }

    fun isNull(fieldName: String) = test(fieldName) { it == null }

    fun `in`(fieldName: String, values: Array<out String?>) = values.toSet().let { set -> test(fieldName) { it in set } }

    fun `in`(fieldName: String, values: Array<out Int?>) =
        values.map { it?.toLong() }.toSet().let { set -> test(fieldName) { number(it) in set } }

    fun lessThan(fieldName: String, value: Int) = test(fieldName) { v -> number(v)?.let { it < value } ?: false }

    fun greaterThan(fieldName: String, value: Int) = test(fieldName) { v -> number(v)?.let { it > value } ?: false }

    /** Conditions are always joined by AND here, so this only reads well in a chain. */
    fun and() = this

    fun alwaysFalse() = matching { false }

    fun sort(fieldName: String) = sort(fieldName, Sort.ASCENDING)

    /** Replaces any earlier sort. Nulls come first in ascending order. */
    fun sort(fieldName: String, sortOrder: Sort) = apply {
        val fields = fields(fieldName)
        val ascending = Comparator<E> { a, b ->
            compareValues(valueAt(a, fields) as Comparable<*>?, valueAt(b, fields) as Comparable<*>?)
        }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    /** Live results: they re-run a copy of this query whenever the store has changed. */
    fun findAll(): RealmResults<E> = RealmResults(copy())

    fun findFirst(): E? = run().firstOrNull()

    fun count(): Long = run().size.toLong()

    internal fun copy() = RealmQuery(store, type, base).also { it.conditions += conditions; it.order = order }

    internal fun where(base: () -> List<E>) = RealmQuery(store, type, base)

    internal fun run(): List<E> = store.read {
        val found = base().filter { obj -> conditions.all { it(obj) } }
        order?.let { found.sortedWith(it) } ?: found
    }
}
