/*
 * No-argument callback bound to a view model that triggers saveAllLikes.
 */
package com.alsalin.android

internal class SaveAllLikesRef(
    private val viewModel: SearchViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveAllLikes()
    }
}
