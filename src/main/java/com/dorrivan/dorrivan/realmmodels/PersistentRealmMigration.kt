/*
 * Upgrades an older stored Realm schema: from version 0 it adds the ServerIdentityProvider type
 * and links it from ServerConnection.
 */
package com.dorrivan.dorrivan.realmmodels

import io.realm.DynamicRealm
import io.realm.RealmMigration

class PersistentRealmMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        // Only a start at version 0 triggers changes; any other oldVersion leaves the schema as it
        // is, and the safe calls skip the link and index when ServerConnection is missing.
        if (oldVersion == 0L) {
            // Create ServerIdentityProvider model
            val serverIdentityProviderModel =
                schema.create("ServerIdentityProvider")
                    .addField("id", String::class.java)
                    .addField("name", String::class.java)
                    .addField("state", String::class.java)
                    .addField("code", String::class.java)
                    .addField("refreshToken", String::class.java)

            // Add new IdentityProvider field in the model and index the serverId field
            schema.get("ServerConnection")
                ?.addRealmObjectField("identityProvider", serverIdentityProviderModel)
                ?.addIndex("serverId")
        }
    }
}
