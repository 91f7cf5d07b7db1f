/*
 * Callback capturing one lyrics match and passing it to the view model's searchLyricsMatch.
 */
package com.alsalin.android

internal class SearchLyricsMatchAction(
    private val viewModel: SearchViewModel,
    private val match: com.alsalin.core.lyrics.LyricsMatch
) : Function0<Unit> {
    override fun invoke() {
        viewModel.searchLyricsMatch(match)
    }
}
