package com.dorrivan.dorrivan.application.main

/**
 * Intent action name for requests to refresh the files list.
 */
const val UPDATE_FILES_LIST_INTENT: String = "update-files-list"
