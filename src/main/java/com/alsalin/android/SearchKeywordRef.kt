/*
 * One-argument callback that forwards each keyword it receives to searchKeyword.
 */
package com.alsalin.android

internal class SearchKeywordRef(
    private val viewModel: SearchViewModel
) : Function1<String, Unit> {
    override fun invoke(keyword: String) {
        viewModel.searchKeyword(keyword)
    }
}
