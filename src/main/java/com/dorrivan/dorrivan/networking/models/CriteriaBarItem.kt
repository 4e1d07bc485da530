/*
 * Describes one criteria bar item as Gson reads it from JSON, with SerializedName mapping the
 * capitalized keys. The item's type decides which optional section holds its data, and
 * selectionString reads the matching text from it. Every nested class is Serializable, so a whole
 * item can go through Java serialization.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CriteriaBarItem(
    @SerializedName("Id") val id: String,
    @SerializedName("Caption") val caption: String?,
    @SerializedName("Type") val type: CriteriaBarItemType,
    @SerializedName("Hierarchy") val hierarchy: Hierarchy?,
    @SerializedName("MeasureSelector") val measureSelector: MeasureSelector?,
    @SerializedName("StoredCriteriaSelector") val storedCriteriaSelector: StoredCriteriaSelector?,
) : Serializable {

    /**
     * Used by both HIERARCHY and USER_DIMENSION items; every field is nullable, so missing JSON
     * keys leave it null.
     */
    data class Hierarchy(
        @SerializedName("Selection") val selection: String?,
        @SerializedName("DynamicTime") val useDynamicTime: Boolean?,
        @SerializedName("SearchOnly") val searchOnly: Boolean?,
        @SerializedName("SingleSelect") val singleSelect: Boolean?,
        @SerializedName("DynamicTimeItems") val dynamicTimeItems: List<DynamicTimeItemGroup>?,
        @SerializedName("AllowToggleDynamicPeriods") val allowToggleDynamicPeriods: Boolean?,
    ) : Serializable {
        /**
         * One group of dynamic time choices; the groups and items keep their JSON list order.
         */
        data class DynamicTimeItemGroup(
            @SerializedName("Items") val items: List<DynamicTimeItem>,
        ) : Serializable

        data class DynamicTimeItem(
            @SerializedName("Id") val id: String,
            @SerializedName("Caption") val caption: String,
            @SerializedName("Sample") val sample: String,
        ) : Serializable
    }

    data class MeasureSelector(
        @SerializedName("Measures") val measures: List<Measure>,
        @SerializedName("CurrentMeasure") val currentMeasure: Measure,
    ) : Serializable

    data class Measure(
        @SerializedName("Name") val name: String,
        @SerializedName("Caption") val caption: String,
    ) : Serializable

    data class StoredCriteriaSelector(
        @SerializedName("Selection") val selection: String?,
    ) : Serializable

    /**
     * Returns null when the section for the type is missing, e.g. a MEASURE_SELECTOR item with no
     * measureSelector. The when has no else branch, so a new enum constant needs a case here.
     */
    val selectionString get() = when (type) {
        CriteriaBarItemType.HIERARCHY -> hierarchy?.selection
        CriteriaBarItemType.MEASURE_SELECTOR -> measureSelector?.currentMeasure?.caption
        CriteriaBarItemType.STORED_CRITERIA -> storedCriteriaSelector?.selection
        CriteriaBarItemType.USER_DIMENSION -> hierarchy?.selection
    }

    /**
     * Gson matches these constants by the names "0" to "3"; value holds the same number for use in
     * code.
     */
    enum class CriteriaBarItemType(val value: Int) : Serializable {
        @SerializedName("0") HIERARCHY(value = 0),
        @SerializedName("1")
        MEASURE_SELECTOR(value = 1),

        @SerializedName("2")
        STORED_CRITERIA(value = 2),

        @SerializedName("3")
        USER_DIMENSION(value = 3),
    }
}
