/*
 * Picks one repository flow for a ((path, query), favorites) pair and relays all of its values: a
 * non-blank query observes all files, favorites at the empty root path give the favorites, and
 * anything else observes the current directory.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FileManagerViewModel.specialFlatMapLatest(collector: FlowCollector<Any?>, it: Pair<Pair<String, String>, Boolean>) {
    val (pathQuery, isFavorites) = it
    val (currentPath, searchQuery) = pathQuery
    val flow = if (searchQuery.isNotBlank()) {
        repository.observeAllFiles()
    } else if (isFavorites && currentPath.isEmpty()) {
        repository.getFavorites()
    } else {
        repository.observeDirectory(currentPath)
    }
    collector.emitAll(flow)
}
