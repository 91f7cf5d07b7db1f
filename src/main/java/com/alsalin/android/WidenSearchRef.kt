/*
 * No-argument callback bound to a view model that forwards to widenSearch.
 */
package com.alsalin.android

internal class WidenSearchRef(
    private val viewModel: SearchViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.widenSearch()
    }
}
