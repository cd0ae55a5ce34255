package com.id.id.media

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The id chunked media format.
 *
 * A file is a 24-byte header followed by independently sealed [CHUNK_SIZE] chunks:
 * - header: `0x49 0x44 0x43 0x31`, then -- big-endian uint32 CHUNK_SIZE, a random 8-byte
 *   `media_id`, and a big-endian uint64 plaintext length;
 * - chunk i: AES-GCM under the given key,
 *   nonce = `media_id || be32(i)` (12 bytes), AAD = the header,
 *   followed by its 16-byte tag; only the final chunk may be shorter.
 */
object ChunkedCipher {
    const val CHUNK_SIZE = 524_288
    const val HEADER_SIZE = 24
    internal const val TAG_SIZE = 16
    /**
     * Each full chunk takes 524,304 bytes on disk. For example, 1,000,000 plaintext bytes make 2
     * chunks, so the file is 24 + 1,000,000 + 32 = 1,000,056 bytes. An empty file is just the
     * 24-byte header.
     */
    const val CHUNK_ON_DISK = CHUNK_SIZE + TAG_SIZE
    private val MAGIC = byteArrayOf(0x49, 0x44, 0x43, 0x31)

    /** Size of a sealed file of [plainLength] plaintext bytes. */
    fun encryptedSize(plainLength: Long): Long =
        HEADER_SIZE + plainLength + (plainLength + CHUNK_SIZE - 1) / CHUNK_SIZE * TAG_SIZE

    /** Encrypts [source] into [target]. */
    fun encryptFile(source: File, target: File, key: ByteArray) {
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                encrypt(input, source.length(), output, key)
            }
        }
    }

    /** Encrypts in-memory bytes into [target]. */
    fun encryptBytes(plain: ByteArray, target: File, key: ByteArray) {
        target.outputStream().use { output ->
            encrypt(ByteArrayInputStream(plain), plain.size.toLong(), output, key)
        }
    }

    /** Streams [length] bytes from [input] into a sealed stream on [output]. */
    fun encrypt(input: InputStream, length: Long, output: OutputStream, key: ByteArray) {
        // The header is written once and is the AAD of every chunk, so changing its length or
        // media_id breaks every chunk's tag.
        val header = newHeader(length)
        output.write(header)
        val chunk = ByteArray(CHUNK_SIZE)
        var remaining = length
        var index = 0
        // A zero length writes only the header. Input beyond [length] is never read, and input
        // shorter than [length] throws.
        while (remaining > 0) {
            val size = minOf(remaining, CHUNK_SIZE.toLong()).toInt()
            input.readFully(chunk, size)
            // Each chunk needs a fresh Cipher because its nonce ends in its index. Swapping or
            // reordering chunks therefore fails authentication.
            val sealed = cipher(Cipher.ENCRYPT_MODE, key, header, index)
                .doFinal(chunk, 0, size)
            output.write(sealed)
            remaining -= size
            index++
        }
    }

    /**
     * Reseals [source] (a sealed file) under [targetKey] and appends it to [target], without ever
     * holding it in RAM. Returns the number of bytes appended to [target].
     */
    fun rewrap(source: File, sourceKey: ByteArray, target: File, targetKey: ByteArray): Long {
        // The size is taken before appending, so the difference is exactly what this call added.
        val offset = target.length()
        ChunkedReader(source, sourceKey).use { reader ->
            BufferedOutputStream(FileOutputStream(target, true)).use { output ->
                reader.copyTo(output, targetKey)
            }
        }
        return target.length() - offset
    }

    /**
     * Copies one sealed file out of an archive: reads the sealed file at [offset] in
     * [archive], reseals it under [targetKey], writes it to [target]. Never holds the whole file
     * in RAM.
     */
    fun extract(
        archive: File,
        offset: Long,
        archiveKey: ByteArray,
        target: File,
        targetKey: ByteArray,
    ) {
        // Unlike rewrap, this replaces [target] instead of appending to it.
        ChunkedReader(archive, archiveKey, offset).use { reader ->
            BufferedOutputStream(FileOutputStream(target)).use { output ->
                reader.copyTo(output, targetKey)
            }
        }
    }

    /**
     * Decrypts a whole sealed file. Authenticates; throws on corruption or the wrong key.
     */
    fun decrypt(source: File, key: ByteArray): ByteArray =
        ChunkedReader(source, key).use { reader ->
            val out = ByteArrayOutputStream(reader.length.toInt())
            reader.writePlain(out)
            out.toByteArray()
        }

    /** Decrypts a whole sealed file into [target]. */
    fun decryptToFile(source: File, key: ByteArray, target: File) {
        ChunkedReader(source, key).use { reader ->
            BufferedOutputStream(FileOutputStream(target)).use { reader.writePlain(it) }
        }
    }

    private fun newHeader(plainLength: Long): ByteArray {
        // A fresh random media_id on every sealing keeps nonces distinct between files sealed
        // under the same key, including reseals of the same plaintext.
        val mediaId = ByteArray(8).also { SecureRandom().nextBytes(it) }
        return ByteBuffer.allocate(HEADER_SIZE)
            .put(MAGIC)
            .putInt(CHUNK_SIZE)
            .put(mediaId)
            .putLong(plainLength)
            .array()
    }

    /**
     * The 12-byte nonce is the 8-byte media_id followed by the 4-byte big-endian chunk index.
     */
    internal fun cipher(mode: Int, key: ByteArray, header: ByteArray, index: Int): Cipher {
        // nonce = media_id || be32(i); the media_id is bytes 8..16 of the header.
        val nonce = ByteBuffer.allocate(12)
            .put(header, 8, 8)
            .putInt(index)
            .array()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(header)
        return c
    }

    internal fun parseHeader(header: ByteArray): Long {
        val buf = ByteBuffer.wrap(header)
        val magic = ByteArray(4).also { buf.get(it) }
        if (!magic.contentEquals(MAGIC)) throw IOException("Not an encrypted media file")
        // Chunk offsets are computed from the constant, so a header carrying any other chunk size
        // is rejected.
        if (buf.int != CHUNK_SIZE) throw IOException("Unsupported chunk size")
        // Skips the media_id in bytes 8..16. The plaintext length is bytes 16..24.
        buf.position(16)
        return buf.long
    }

    private fun InputStream.readFully(buffer: ByteArray, size: Int) {
        var read = 0
        while (read < size) {
            // read may return fewer bytes than asked, so this loops until [size] bytes are in. An
            // early end of stream throws instead of sealing a short chunk.
            val n = this.read(buffer, read, size - read)
            if (n < 0) throw IOException("Source ended early")
            read += n
        }
    }
}
