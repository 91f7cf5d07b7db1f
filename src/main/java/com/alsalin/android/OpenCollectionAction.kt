/*
 * Callback capturing a collection at construction and opening it through the view model's
 * openCollection when invoked.
 */
package com.alsalin.android

internal class OpenCollectionAction(
    private val viewModel: SearchViewModel,
    private val collection: com.alsalin.core.source.MusicCollection
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openCollection(collection)
    }
}
