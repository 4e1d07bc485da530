/*
 * Realm-stored record that holds a user name, a license level and the client, server and API
 * version strings, keyed by a random UUID string.
 */
package com.dorrivan.dorrivan.realmmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class About(
    @PrimaryKey
            var id: String = UUID.randomUUID().toString(),
    var userName: String? = null,
    var licenseLevel: String? = null,
    var clientVersion: String? = null,
    var serverVersion: String? = null,
    var apiVersion: String? = null) : RealmObject()
