// Stand-in for Realm's Sort, written for this build for the in-memory store's queries.
package io.realm

enum class Sort { ASCENDING, DESCENDING }
