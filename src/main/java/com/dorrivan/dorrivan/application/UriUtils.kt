package com.dorrivan.dorrivan.application

import android.net.Uri

/**
 * Utility functions and definitions for URI related work.
 */
object UriUtils {
    const val SERVER_QUERY_PARAM: String = "server"
    const val LANGUAGE_QUERY_PARAM: String = "language"
    const val NAME_QUERY_PARAM: String = "name"
    const val PROVIDERID_QUERY_PARAM: String = "identityproviderid"

    const val HOST_CONNECTION: String = "connection"
    const val HOST_MONITOR: String = "monitor"
    const val HOST_VFS: String = "vfs"

    /**
     * Return the vfs:/ file identifier from the given URI, whose host or first path segment is
     * vfs. Returns null if the URI is invalid or does not point to a vfs:/ location.
     */
    fun uriToVfsId(uri: Uri?): String? {
       return if (uri != null && uri.host == HOST_VFS) {
            String.format("%s:/%s", HOST_VFS, uri.path)
        } else if (uri != null && uri.pathSegments.firstOrNull() == HOST_VFS) {
            String.format("%s:/%s", HOST_VFS, uri.path?.removePrefix("/$HOST_VFS"))
        } else {
            null
        }
    }
}
