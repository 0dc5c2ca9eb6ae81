package com.example.data.repository

import java.io.FilterOutputStream
import java.io.OutputStream

internal class PutContentNonClosingOutputStream(stream: OutputStream) : FilterOutputStream(stream) {
    // FilterOutputStream's default array write forwards one byte at a time; delegating
    // the whole range keeps each chunk a single write.
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
    }

    override fun close() {
        // Keep the underlying stream open; only flush it.
        out.flush()
    }
}
