// Stand-in for Realm's migration API (RealmMigration, DynamicRealm, RealmSchema, RealmObjectSchema),
// written for this build. The in-memory store always starts empty, so no migration is ever run;
// the schema classes only record the class and field names given to them.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    private val classes = mutableMapOf<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema {
        require(className !in classes) { "Class already exists: $className" }
        return RealmObjectSchema().also { classes[className] = it }
    }

    fun get(className: String): RealmObjectSchema? = classes[className]
}

class RealmObjectSchema internal constructor() {
    private val fields = mutableMapOf<String, Any>()
    private val indexed = mutableSetOf<String>()

    private fun add(fieldName: String, type: Any) = apply {
        require(fieldName !in fields) { "Field already exists: $fieldName" }
        fields[fieldName] = type
    }

    fun addField(fieldName: String, fieldType: Class<*>) = add(fieldName, fieldType)

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = add(fieldName, objectSchema)

    fun addIndex(fieldName: String) = apply {
        require(fieldName in fields) { "Field does not exist: $fieldName" }
        indexed += fieldName
    }
}
