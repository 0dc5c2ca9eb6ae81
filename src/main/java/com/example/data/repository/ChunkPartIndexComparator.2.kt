/*
 * Orders ChunkPartDto items by ascending index using compareValues.
 */
package com.example.data.repository

import com.example.data.remote.ChunkPartDto

internal class ChunkPartIndexComparator : Comparator<ChunkPartDto> {
    override fun compare(a: ChunkPartDto, b: ChunkPartDto) = compareValues(a.index, b.index)
}
