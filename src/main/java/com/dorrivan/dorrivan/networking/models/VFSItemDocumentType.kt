/*
 * Maps the numeric JSON "Type" codes to document kinds. Gson matches each constant by its
 * annotation, not by value.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

enum class VFSItemDocumentType(val value: Int) {
    /**
     * The JSON strings "0" and "null" both map to NONE. A JSON null literal still yields a null
     * field.
     */
    @SerializedName(value = "0", alternate = arrayOf("null")) NONE(0),
    @SerializedName(value = "1") FOLDER(1),
    @SerializedName(value = "2") ANALYSIS(2),
    @SerializedName(value = "3") REPORT(3),
    @SerializedName(value = "4") REPORT_COLLECTION(4),
    @SerializedName(value = "5") STORYBOARD(5)
}
