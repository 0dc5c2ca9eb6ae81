/*
 * Breaks ties from the previous comparator by the later of lastSyncedAt and lastOpenedAt, newest
 * first: an item synced at 10 and opened at 40 ranks by 40.
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultItem

import kotlin.comparisons.compareValues

class SortItemsThenByDescending3<T : VaultItem>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(maxOf((b).lastSyncedAt, (b).lastOpenedAt), maxOf((a).lastSyncedAt, (a).lastOpenedAt))
    }
}
