/*
 * Sorts ChunkPartDto items by ascending index, the same ordering as ChunkPartIndexComparator.
 */
package com.example.data.repository

import com.example.data.remote.ChunkPartDto

internal class ChunkPartSortByIndexComparator : Comparator<ChunkPartDto> {
    override fun compare(a: ChunkPartDto, b: ChunkPartDto): Int = compareValues(a.index, b.index)
}
