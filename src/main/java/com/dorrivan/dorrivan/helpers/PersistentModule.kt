package com.dorrivan.dorrivan.helpers

import com.dorrivan.dorrivan.realmmodels.ServerConnection
import com.dorrivan.dorrivan.realmmodels.ServerIdentityProvider
import io.realm.annotations.RealmModule

/**
 * Only these two model classes belong to the persistent realm.
 */
@RealmModule(classes=[ServerConnection::class, ServerIdentityProvider::class])
internal class PersistentModule
{
     // Lists the model classes stored in the persistent realm
}
