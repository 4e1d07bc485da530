/*
 * Three modes for a top-row action: select all, clear all, or disabled.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

enum class FunctionTopRowState {
    SELECT_ALL,
    CLEAR_ALL,
    DISABLED
}
