// Stand-in for Realm's OrderedRealmCollection, written for this build: an ordered List of model
// objects, implemented here only by the in-memory store's RealmResults.
package io.realm

interface OrderedRealmCollection<E> : List<E>
