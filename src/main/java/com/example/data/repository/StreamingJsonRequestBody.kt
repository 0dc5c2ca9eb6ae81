/*
 * Uploads a file as a JSON request body in chunks, reporting bytes written against a
 * caller-supplied total that also serves as the declared length.
 */
package com.example.data.repository

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

internal class StreamingJsonRequestBody(
    private val totalPayload: Long,
    private val payloadFile: File,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType = "application/json; charset=utf-8".toMediaType()

    override fun contentLength(): Long = totalPayload

    override fun writeTo(sink: BufferedSink) {
        // Starts at zero on every writeTo call, so a retried request reports progress from the
        // beginning.
        var totalWritten = 0L
        payloadFile.source().use { source ->
            val buffer = Buffer()
            var read: Long
            // Stream in 64 KiB reads, reporting progress after each one
            while (source.read(buffer, 65536L).also { read = it } != -1L) {
                // Moves the read bytes out of the buffer, leaving it empty for the next read.
                sink.write(buffer, read)
                totalWritten += read
                onProgress(totalWritten, totalPayload)
            }
        }
    }
}
