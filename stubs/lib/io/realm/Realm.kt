// Stand-in for Realm's io.realm.Realm: a small in-memory object store, one per process, shared by
// every instance and thread.
package io.realm

import android.content.Context
import java.lang.reflect.Modifier

class Realm private constructor(val configuration: RealmConfiguration?) {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    companion object {
        // Stored objects by class, in creation order. Every access holds the lock of this map.
        private val store = HashMap<Class<*>, MutableList<RealmObject>>()
        private var defaultConfiguration: RealmConfiguration? = null

        /**
         * Starts with an empty store, so each start of the application (and each test) begins
         * without saved objects.
         */
        @JvmStatic
        fun init(context: Context) {
            synchronized(store) { store.clear() }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm(defaultConfiguration)

        internal fun <E : RealmObject> first(clazz: Class<E>): E? = synchronized(store) {
            @Suppress("UNCHECKED_CAST")
            store[clazz]?.firstOrNull() as E?
        }
    }

    var isClosed = false
        private set

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    /** Creates, stores and returns a new object; later changes to it are the stored data. */
    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        val obj = clazz.getDeclaredConstructor().newInstance()
        synchronized(store) { store.getOrPut(clazz) { mutableListOf() }.add(obj) }
        return obj
    }

    /** Runs the transaction while no other thread reads or writes through the store. */
    fun executeTransaction(transaction: Transaction) {
        synchronized(store) { transaction.execute(this) }
    }

    /** Returns a detached copy: a new object with the same field values, not in the store. */
    fun <E : RealmObject> copyFromRealm(realmObject: E): E = synchronized(store) {
        val copy = realmObject.javaClass.getDeclaredConstructor().newInstance()
        var type: Class<*> = realmObject.javaClass
        while (type != RealmObject::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                field.set(copy, field.get(realmObject))
            }
            type = type.superclass
        }
        copy
    }

    fun close() {
        isClosed = true
    }
}
