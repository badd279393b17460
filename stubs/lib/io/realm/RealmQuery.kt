// Stand-in for Realm's io.realm.RealmQuery: a query over the objects of one class in the store.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {

    /** The first stored object of the class itself (not a copy), or null if there is none. */
    fun findFirst(): E? = Realm.first(clazz)
}
