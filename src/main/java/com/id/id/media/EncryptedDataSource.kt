package com.id.id.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException

/**
 * A Media3 [DataSource] over one sealed file. Decrypts just the chunk under the cursor and only
 * when the player reads from it, so playback and arbitrary seeking never need the plaintext on
 * disk.
 */
class EncryptedDataSource(
    private val file: File,
    private val key: ByteArray,
) : BaseDataSource(/* isNetwork = */ false) {
    private var reader: ChunkedReader? = null
    private var uri: Uri? = null
    private var position = 0L // plaintext cursor
    private var remaining = 0L

    // One chunk decrypted at a time; small seeks within a chunk hit this cache, not AES.
    private var chunkIndex = -1
    private var chunk = ByteArray(0)

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // Each open gets its own reader, so the header and truncation checks run again.
        val r = ChunkedReader(file, key)
        reader = r
        uri = dataSpec.uri
        position = dataSpec.position
        val available = r.length - position
        // A requested length is clamped to what the file holds past [position].
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, available)
        } else {
            available
        }
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT

        // For example, position 600,000 falls in chunk 1, at offset 75,712 within it.
        val index = (position / ChunkedCipher.CHUNK_SIZE).toInt()
        if (index != chunkIndex) {
            chunk = reader!!.readChunk(index)
            chunkIndex = index
        }

        val inChunk = (position % ChunkedCipher.CHUNK_SIZE).toInt()
        // A single read never crosses a chunk boundary. The player simply calls again for the
        // rest.
        val take = minOf(length.toLong(), remaining, (chunk.size - inChunk).toLong()).toInt()
        System.arraycopy(chunk, inChunk, buffer, offset, take)
        position += take
        remaining -= take
        bytesTransferred(take)
        return take
    }

    override fun getUri(): Uri? = uri

    /**
     * The cache is cleared so a later open never serves a chunk decrypted under an earlier reader.
     */
    override fun close() {
        uri = null
        reader?.close()
        reader = null
        chunkIndex = -1
        chunk = ByteArray(0)
        transferEnded()
    }
}
