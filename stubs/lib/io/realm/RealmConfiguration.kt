// Stand-in for Realm's io.realm.RealmConfiguration: the settings of the default Realm. The
// in-memory store has no schema to migrate, so the setting is only kept.
package io.realm

class RealmConfiguration private constructor(val deleteRealmIfMigrationNeeded: Boolean) {

    class Builder {
        private var deleteRealmIfMigrationNeeded = false

        fun deleteRealmIfMigrationNeeded(): Builder {
            deleteRealmIfMigrationNeeded = true
            return this
        }

        fun build(): RealmConfiguration = RealmConfiguration(deleteRealmIfMigrationNeeded)
    }
}
