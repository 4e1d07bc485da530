/*
 * Gson model of one document returned by the server; its command field arrives as a bit mask,
 * which getEnabledCommands turns into a set of DocumentCommands.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class Document(
        @SerializedName("EnabledCommands") val rawEnabledCommands: Int,
        @SerializedName("CriteriaBar") val criteriaBar: CriteriaBarItems?,
        @SerializedName("InstanceId") val instanceId: String,
        @SerializedName("FileName") val fileName: String,
        @SerializedName("Type") val type: DocumentType,
        @SerializedName("DrillState") val drillState: String?,
        @SerializedName("IsDrilled") val isDrilled: Boolean,
        @SerializedName("DorrivanDocument") val dorrivanDocument: DorrivanDocument?,
        @SerializedName("Explanation") val explanation: DocumentExplanation?,
        @SerializedName("Tabs") val tabs: List<DorrivanTab>?
) {
    /**
     * Tests each constant's bit against the mask, and NONE, being zero, never matches; for example
     * a raw value of 3 yields both export commands, and 2 yields only the PDF one.
     */
    fun getEnabledCommands(): Set<DocumentCommands> {
        val result = mutableSetOf<DocumentCommands>()

        for (cmd in DocumentCommands.values()) {
            if (rawEnabledCommands and cmd.value > 0) {
                result.add(cmd)
            }
        }

        return result
    }
}
