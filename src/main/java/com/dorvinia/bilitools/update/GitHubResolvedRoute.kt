/*
 * Holds the id, label and URL of one resolved GitHub route.
 */
package com.dorvinia.bilitools.update

data class GitHubResolvedRoute(
    val routeId: String,
    val label: String,
    val url: String,
)
