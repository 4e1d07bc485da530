package com.dorrivan.dorrivan.helpers

import com.dorrivan.dorrivan.realmmodels.ServerConnection

// NOTE: This class is *not* a model. It's just a convenience wrapper for connection information.
class ServerConfiguration(val url: String, val language: String)
{
    /**
     * A null address becomes an empty URL rather than failing construction.
     */
    constructor(serverConnection: ServerConnection)
    : this(serverConnection.address ?: "", serverConnection.languageKey)
}
