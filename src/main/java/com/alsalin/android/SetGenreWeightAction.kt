/*
 * Forwards each genre and weight pair unchanged to viewModel.setGenreWeight as a two-argument
 * callback.
 */
package com.alsalin.android

internal class SetGenreWeightAction(private val viewModel: SearchViewModel) : (String, Float) -> Unit {
	override fun invoke(genre: String, weight: Float) {
		viewModel.setGenreWeight(genre, weight)
	}
}
