package com.dorrivan.dorrivan.application.browsefiles

/**
 * Most children a pinned section shows; any more add the "show more" footer.
 */
internal const val MAX_ITEMS_IN_PINNED_SECTION = 4
