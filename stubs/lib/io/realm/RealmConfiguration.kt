// Stand-in for Realm's RealmConfiguration, written for this build. Only the store name and the
// module classes (the schema) matter to the in-memory store: every store is in memory and starts
// empty, so schema versions and migrations are accepted but never run, and nothing is encrypted.
package io.realm

import io.realm.annotations.RealmModule

class RealmConfiguration private constructor(internal val name: String, internal val schema: Set<Class<*>>?) {

    class Builder {
        private var name = "default.realm"
        private var schema: Set<Class<*>>? = null

        fun name(filename: String) = apply {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
        }

        fun inMemory() = this

        fun deleteRealmIfMigrationNeeded() = this

        fun schemaVersion(schemaVersion: Long) = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
        }

        @Suppress("UNUSED_PARAMETER")
        fun migration(migration: RealmMigration) = this

        /** Limits the store to the classes listed in [baseModule]'s @RealmModule. */
        fun modules(baseModule: Any) = apply {
            val module = requireNotNull(baseModule.javaClass.getAnnotation(RealmModule::class.java)) {
                "${baseModule.javaClass.simpleName} is not a RealmModule. Add @RealmModule to the class definition."
            }
            schema = module.classes.map { it.java }.toSet()
        }

        fun encryptionKey(key: ByteArray) = apply {
            require(key.size == 64) { "The provided key must be 64 bytes. Yours was: ${key.size}" }
        }

        fun build() = RealmConfiguration(name, schema)
    }
}
