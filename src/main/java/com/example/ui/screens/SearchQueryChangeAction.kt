/*
 * Wraps onSearchQueryChange as a (String) -> Unit callback that passes each new query text through
 * unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class SearchQueryChangeAction(private val viewModel: FileManagerViewModel) : Function1<String, Unit> {
    override operator fun invoke(value: String) = viewModel.onSearchQueryChange(value)
}
