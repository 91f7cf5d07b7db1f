/*
 * Suspends while the view model parses the held playlist link.
 */
package com.alsalin.android

internal class ParsePlaylistLinkCall(
    private val model: SearchViewModel,
    private val link: String,
) {
    suspend operator fun invoke(): SearchViewModel.ParsedLink = model.parsePlaylistLink(link)
}
