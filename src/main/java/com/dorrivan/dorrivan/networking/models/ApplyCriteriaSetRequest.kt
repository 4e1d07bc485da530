/*
 * Gson request body that carries either a date origin or a list of selections, and each secondary
 * constructor leaves the other group null.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ApplyCriteriaSetRequest (
    @SerializedName("ApplyDateOrigin")
    val applyDateOrigin: Boolean?,
    @SerializedName("IsSessionDateOrigin")
    val isSessionDateOrigin: Boolean?,
    @SerializedName("DateOrigin")
    val dateOrigin: Date?,
    @SerializedName("Selections")
    val selections: List<String>?
) {

    /**
     * Both flags become true, and selections stay null.
     */
    constructor(dateOrigin: Date)
            : this(true, true, dateOrigin, null)

    /**
     * All three date fields stay null.
     */
    constructor(selections: List<String>)
            : this(null, null, null, selections)
}
