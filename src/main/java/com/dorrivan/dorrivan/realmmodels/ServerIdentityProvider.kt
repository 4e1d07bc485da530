/*
 * Realm object for a connection's identity provider login: id, name, state, code and refresh
 * token.
 */
package com.dorrivan.dorrivan.realmmodels

import io.realm.RealmObject

open class ServerIdentityProvider : RealmObject() {
    var id: String? = null
    var name: String? = null
    var state: String? = null
    var code: String? = null
    var refreshToken: String? = null
}
