/*
 * Puts directories before files: negating isDirectory makes directories false, and false sorts
 * before true.
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultItem

import kotlin.comparisons.compareValues

class SortItemsCompareBy1<T : VaultItem> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(!(a).isDirectory, !(b).isDirectory)
    }
}
