/*
 * Gson adapter that writes and reads Date values as UTC text in a fixed US-locale pattern.
 */
package com.dorrivan.dorrivan.helpers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Criteria dates travel as ISO-8601 UTC text, for example "2024-01-31T00:00:00Z".
 */
class CriteriaDateSerializer : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * A getter builds a new formatter on each access, so no SimpleDateFormat instance is shared
     * between calls.
     */
    private val format
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(format.format(src))
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        // 'Z' is a literal, so the text must end in Z; any other offset or shape makes parse throw
        // ParseException.
        return format.parse(json.asString)
    }
}
