/*
 * Turns release links into absolute URLs on the release server.
 */
package com.dorvinia.bilitools.update

import okhttp3.HttpUrl.Companion.toHttpUrl

class GitHubRouteManager(private val serverBaseUrl: String) {
    /** A relative link resolves against the release server; an absolute one stays as it is. */
    fun normalizeGitHubUrl(url: String): String =
        serverBaseUrl.toHttpUrl().resolve(url.trim())?.toString() ?: url.trim()
}
