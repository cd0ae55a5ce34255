package com.id.id.media

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import javax.crypto.Cipher

/**
 * Random-access reader over one sealed file, standalone or inside an archive -- nothing is
 * decrypted until a chunk is read.
 */
internal class ChunkedReader(
    file: File,
    private val key: ByteArray,
    /** Absolute offset of this file's header inside an archive; 0 for a standalone file. */
    private val offset: Long = 0,
) : Closeable {
    private val input = RandomAccessFile(file, "r")
    private val header = ByteArray(ChunkedCipher.HEADER_SIZE)

    val length: Long

    /**
     * If the header is bad, the file is closed before rethrowing, because a failed constructor
     * leaves the caller nothing to close.
     */
    init {
        try {
            input.seek(offset)
            input.readFully(header)
            length = ChunkedCipher.parseHeader(header)
            // This only checks a minimum size. Trailing bytes are allowed, since an archive holds
            // more data after this file.
            if (input.length() - offset < ChunkedCipher.encryptedSize(length)) {
                throw IOException("Encrypted file is truncated")
            }
        } catch (e: Exception) {
            input.close()
            throw e
        }
    }

    /**
     * This is a ceiling division. For example, a length of 524,289 gives 2 chunks, and a length of
     * 0 gives none.
     */
    private val chunkCount: Int
        get() = ((length + ChunkedCipher.CHUNK_SIZE - 1) / ChunkedCipher.CHUNK_SIZE).toInt()

    /** Authenticates and decrypts one chunk. */
    fun readChunk(index: Int): ByteArray {
        // Only the last chunk is short. For example, a length of 600,000 gives chunk 1 a size of
        // 75,712.
        val plainSize = minOf(
            length - index.toLong() * ChunkedCipher.CHUNK_SIZE,
            ChunkedCipher.CHUNK_SIZE.toLong(),
        ).toInt()
        val sealed = ByteArray(plainSize + ChunkedCipher.TAG_SIZE)
        input.seek(
            offset + ChunkedCipher.HEADER_SIZE +
                index.toLong() * ChunkedCipher.CHUNK_ON_DISK,
        )
        input.readFully(sealed)
        // doFinal throws if the tag does not match, so no unauthenticated plaintext is ever
        // returned.
        return ChunkedCipher.cipher(Cipher.DECRYPT_MODE, key, header, index).doFinal(sealed)
    }

    /**
     * Decrypts the whole file into [output] chunk by chunk, at bounded RAM. Throws on corruption.
     */
    fun writePlain(output: OutputStream) {
        for (i in 0 until chunkCount) output.write(readChunk(i))
    }

    /** Reseals this file under [targetKey] into [output], without materialising it in RAM. */
    fun copyTo(output: OutputStream, targetKey: ByteArray) {
        // A tiny pull stream over [readChunk] lets us reuse the one encrypt() loop.
        val plain = object : InputStream() {
            private var index = 0
            private var chunk = ByteArray(0)
            private var position = 0

            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                // When the current chunk is used up, the next one is fetched. After the last
                // chunk, -1 is returned.
                if (position == chunk.size) {
                    if (index >= chunkCount) return -1
                    chunk = readChunk(index++)
                    position = 0
                }
                val n = minOf(length, chunk.size - position)
                System.arraycopy(chunk, position, buffer, offset, n)
                position += n
                return n
            }
        }
        // The same plaintext length goes into the new header, under a fresh media_id.
        ChunkedCipher.encrypt(plain, length, output, targetKey)
    }

    override fun close() = input.close()
}
