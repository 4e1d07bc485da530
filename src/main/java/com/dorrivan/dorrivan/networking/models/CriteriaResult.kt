/*
 * Wraps the single Document read from the response's "Document" key.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class CriteriaResult(@SerializedName("Document") val document: Document)
