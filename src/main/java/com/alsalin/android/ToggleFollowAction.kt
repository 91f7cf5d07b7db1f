/*
 * Callback capturing one song and passing the whole song, not a name, to toggleFollow.
 */
package com.alsalin.android

internal class ToggleFollowAction(
    private val viewModel: SearchViewModel,
    private val song: com.alsalin.core.model.SongInfo
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFollow(song)
    }
}
