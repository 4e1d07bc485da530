/*
 * Gson model for an action a visual offers. Its type decides how the optional content is used.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class VisualAction(@SerializedName("Id") val id: Int,
                        @SerializedName("Caption") val caption: String,
                        @SerializedName("Type") val type: VisualActionType,
                        @SerializedName("Content") val content: String?)
