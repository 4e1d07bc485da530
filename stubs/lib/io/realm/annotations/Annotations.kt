// Stand-in for Realm's model annotations, written for this build. The in-memory store reads
// @PrimaryKey, @LinkingObjects and @RealmModule by reflection; @Index changes nothing here.
package io.realm.annotations

import kotlin.reflect.KClass

/** The field whose value identifies an object: insertOrUpdate replaces the object with the same value. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index

/** Filled when the object is stored: live results of the objects whose link field [value] points to it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)

/** The model classes a configuration's store may hold. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmModule(val classes: Array<KClass<*>> = [])
