/*
 * Breaks ties from the previous comparator by name, ascending and ignoring case, since both names
 * are lowercased: "apple" sorts before "Banana".
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultItem

import kotlin.comparisons.compareValues

class SortItemsThenBy1<T : VaultItem>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
