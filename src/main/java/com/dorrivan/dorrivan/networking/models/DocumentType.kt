/*
 * Document kinds; Gson matches the server's Type value against these names, so a value of 3 reads
 * as REPORT.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

enum class DocumentType(val value: Int) {
    @SerializedName("0")
    NONE(0),
    @SerializedName("1")
    FOLDER(1),
    @SerializedName("2")
    ANALYSIS(2),
    @SerializedName("3")
    REPORT(3),
    @SerializedName("4")
    REPORT_COLLECTION(4),
    @SerializedName("5")
    STORYBOARD(5)
}
