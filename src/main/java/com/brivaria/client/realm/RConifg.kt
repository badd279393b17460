/*
 * Realm model of one stored config record (welcome flag, token, ids, nodebb credentials, user
 * name); get returns the first record, or null if none exists or the query throws.
 */
package com.brivaria.client.realm

import io.realm.Realm
import io.realm.RealmObject

open class RConifg : RealmObject() {
    companion object {

        operator fun get(realm: Realm?,isCopy: Boolean = false): RConifg? {
            var _realm: Realm? = null;
            return try {
                _realm = realm ?: Realm.getDefaultInstance();
                val result = _realm!!.where(RConifg::class.java).findFirst() ?: return null;
                // A Realm opened here is closed in finally, so its result is copied out; a
                // caller's own Realm gets the live object unless isCopy is set.
                if (isCopy || realm == null) {
                    _realm.copyFromRealm(result);
                } else {
                    result;
                };
            } catch (e: Exception) {
                null;
            } finally {
                if (realm == null)_realm?.close();
            };
        };
    };
    var isShowWelcome: Boolean = false;
    var token: String = "";
    var currentEstateId: Int? = null;
    var roomId: Int? = null;
    var nodebbId: String = "";
    var nodebbToken: String = "";
    var userName: String = "";
}
