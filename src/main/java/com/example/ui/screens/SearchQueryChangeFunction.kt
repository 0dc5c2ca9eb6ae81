/*
 * Wraps the view model's search-query handler as a callback that passes the query through
 * unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ViewerViewModel

internal class SearchQueryChangeFunction(
    private val viewModel: ViewerViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
