/*
 * Breaks ties from the previous comparator by sizeBytes, largest first, because the arguments are
 * swapped: 500 sorts before 20.
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultItem

import kotlin.comparisons.compareValues

class SortItemsThenByDescending2<T : VaultItem>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b).sizeBytes, (a).sizeBytes)
    }
}
