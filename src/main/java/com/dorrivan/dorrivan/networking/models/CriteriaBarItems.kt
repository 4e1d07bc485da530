/*
 * Gson-mapped, Serializable criteria bar: an optional item list, display flags and a date origin,
 * all nullable so absent JSON keys become null.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class CriteriaBarItems(
    @SerializedName("Items") val items: List<CriteriaBarItem>?,
    @SerializedName("ShowDateOrigin") val showDateOrigin: Boolean?,
    @SerializedName("DynamicTimeUsed") val dynamicTimeUsed: Boolean?,
    @SerializedName("IsSessionDateOrigin") val isSessionDateOrigin: Boolean?,
    @SerializedName("DateOrigin") val dateOrigin: Date?
) : Serializable
