package com.example.data.repository

import java.io.FilterOutputStream
import java.io.OutputStream

internal class CreateBlobNonClosingOutputStream(stream: OutputStream) : FilterOutputStream(stream) {
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
    }

    override fun close() {
        // Keep the underlying stream open; only flush it.
        out.flush()
    }
}
