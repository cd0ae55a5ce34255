/*
 * Seals random plaintexts with ChunkedCipher into temporary files and checks sizes and round
 * trips. It then damages sealed files in distinct ways, and each kind of damage must fail with its
 * own exception type or message.
 */
package com.id.id.media

import com.id.id.media.ChunkedCipher.CHUNK_ON_DISK
import com.id.id.media.ChunkedCipher.CHUNK_SIZE
import com.id.id.media.ChunkedCipher.HEADER_SIZE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException
import kotlin.random.Random

/** The id chunked format's rules, which every "id/media" call rests on. */
class ChunkedCipherTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A random 32-byte key, new for each test, since JUnit makes a fresh instance per test method.
     */
    private val key = Random.nextBytes(32)

    private fun sealed(plain: ByteArray) =
        folder.newFile().also { ChunkedCipher.encryptBytes(plain, it, key) }

    @Test
    fun sizesAtZeroOneChunkAndMore() {
        // An empty plaintext still makes a 24-byte file, and one byte past CHUNK_SIZE adds 17
        // bytes over the CHUNK_SIZE case; each size must match both encryptedSize and the written
        // file.
        for ((length, size) in listOf(0 to 24L, CHUNK_SIZE to 524_328L, CHUNK_SIZE + 1 to 524_345L)) {
            val plain = Random.nextBytes(length)
            val file = sealed(plain)
            assertEquals(size, ChunkedCipher.encryptedSize(length.toLong()))
            assertEquals(size, file.length())
            assertArrayEquals(plain, ChunkedCipher.decrypt(file, key))
        }
    }

    /**
     * Seals two CHUNK_SIZE runs of random data, applies change to the file's bytes in memory and
     * writes them back.
     */
    private fun damaged(change: (ByteArray) -> Unit): File {
        val file = sealed(Random.nextBytes(2 * CHUNK_SIZE))
        return file.apply { writeBytes(readBytes().also(change)) }
    }

    @Test
    fun damageFailsEachWithItsOwnError() {
        val changed = damaged { it[HEADER_SIZE + 5]++ }
        assertThrows(AEADBadTagException::class.java) { ChunkedCipher.decrypt(changed, key) }
        val swapped = damaged {
            val first = it.copyOfRange(HEADER_SIZE, HEADER_SIZE + CHUNK_ON_DISK)
            // Moves everything after the first on-disk chunk down over it, and the next line puts
            // the saved first chunk behind, so two whole chunks trade places.
            it.copyInto(it, HEADER_SIZE, HEADER_SIZE + CHUNK_ON_DISK)
            first.copyInto(it, HEADER_SIZE + CHUNK_ON_DISK)
        }
        assertThrows(AEADBadTagException::class.java) { ChunkedCipher.decrypt(swapped, key) }
        val truncated = sealed(ByteArray(10)).apply { writeBytes(readBytes().copyOf(40)) }
        val short = assertThrows(IOException::class.java) { ChunkedCipher.decrypt(truncated, key) }
        assertEquals("Encrypted file is truncated", short.message)
        // Zeroing only the first byte must give the format message, not a tag failure.
        val magic = damaged { it[0] = 0 }
        val notOurs = assertThrows(IOException::class.java) { ChunkedCipher.decrypt(magic, key) }
        assertEquals("Not an encrypted media file", notOurs.message)
        val early = assertThrows(IOException::class.java) {
            ChunkedCipher.encrypt(ByteArrayInputStream(ByteArray(5)), 10, ByteArrayOutputStream(), key)
        }
        assertEquals("Source ended early", early.message)
    }
}
