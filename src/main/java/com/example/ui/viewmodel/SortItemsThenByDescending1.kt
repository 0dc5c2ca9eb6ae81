/*
 * Breaks ties from the previous comparator by lowercased name, descending, because b is compared
 * with a: "zeta" comes before "Alpha".
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultItem

import kotlin.comparisons.compareValues

class SortItemsThenByDescending1<T : VaultItem>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.name.lowercase(), a.name.lowercase())
    }
}
