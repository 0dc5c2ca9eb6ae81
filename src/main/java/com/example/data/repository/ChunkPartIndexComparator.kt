/*
 * Orders ChunkPartDto items by ascending index using compareValues.
 * Compares chunk parts by index alone, so equal indexes tie and stable sorts keep their order.
 */
package com.example.data.repository

import com.example.data.remote.ChunkPartDto

// Orders chunk parts by their index.
class ChunkPartIndexComparator : Comparator<ChunkPartDto> {
    override fun compare(a: ChunkPartDto, b: ChunkPartDto): Int = compareValues(a.index, b.index)
}
