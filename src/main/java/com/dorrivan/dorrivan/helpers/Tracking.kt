/*
 * Lists the screens and analytics events the app can report. Screen hooks have empty bodies, so
 * only events reach Firebase Analytics. Each event maps to the ACCOUNT or ANALYSIS category, and
 * track() logs it under a name built from its constant, passing the category as a lowercase
 * "category" parameter.
 */
package com.dorrivan.dorrivan.helpers

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorrivan.dorrivan.DorrivanApplication

/**
 * A single source of tracking configuration and related argument types.
 */
object Tracking {
    // region Arguments
    /**
     * All screens that can be tracked.
     */
    enum class Screens(val value: String) {
        /**
         * Each value holds a readable screen label, kept separate from the constant name.
         */
        NONE("None"),
        ONBOARDING("Onboarding"),
        LOGIN("Login"),
        SERVER_LIST("Server list"),
        EDIT_SERVER("Edit server"),
        PINNED("Pinned"),
        DOCUMENTS("Documents"),
        SEARCH("Search"),
        ACCOUNT("Account"),
        ANALYSIS("Analysis");

        /**
         * Tracks the screen appearing. Currently does nothing.
         */
        fun trackAppearing(tags: Map<String, String> = mapOf()) {
        }

        /**
         * Tracks the screen disappearing. Currently does nothing.
         */
        fun trackDisappearing(tags: Map<String, String> = mapOf()) {
        }
    }

    /**
     * All events that can be tracked.
     */
    enum class Events {
        LOGOUT,
        CHANGE_SERVER,

        SHOW_INFORMATION,
        SHARE_ANALYSIS,
        EXPORT_TO_EXCEL,
        PRINT,
        TOGGLE_ANIMATIONS,
        ANNOTATE_AND_SHARE,
        CRITERIA,
        SAVE_BOOKMARK,
        EXPORT_TO_PDF,
        LAYOUT_SELECTOR,
        TAB_ACTIVATED,
        AUTOMATIC_LAYOUT;

        /**
         * The when covers every constant as an expression, so adding an event without assigning it
         * a category stops compilation.
         */
        private val category: EventCategory
            get() {
                return when (this) {
                    LOGOUT,
                    CHANGE_SERVER -> EventCategory.ACCOUNT

                    SHOW_INFORMATION,
                    SHARE_ANALYSIS,
                    EXPORT_TO_EXCEL,
                    PRINT,
                    TOGGLE_ANIMATIONS,
                    ANNOTATE_AND_SHARE,
                    CRITERIA,
                    SAVE_BOOKMARK,
                    EXPORT_TO_PDF,
                    LAYOUT_SELECTOR,
                    TAB_ACTIVATED,
                    AUTOMATIC_LAYOUT -> EventCategory.ANALYSIS
                }
            }

        fun track() {
            // Fetches the analytics instance on each call from the application context; nothing is
            // cached here.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(DorrivanApplication.applicationContext)

            // Lowercases and drops underscores, e.g. EXPORT_TO_EXCEL is logged as "exporttoexcel".
            val eventName = name.toLowerCase().replace("_", "")
            val bundle = Bundle().apply {
                // For example, PRINT sends category "analysis" and LOGOUT sends "account".
                putString("category", category.name.toLowerCase())
            }

            firebaseAnalytics.logEvent(eventName, bundle)
        }
    }
    // endregion

    // region Enums
    enum class EventCategory {
        /**
         * Constant names are lowercased by track() before being sent as the category parameter.
         */
        ACCOUNT,
        ANALYSIS
    }
    // endregion
}
