/*
 * Drives each "id/media" method through call() against files in a temporary folder and checks the
 * results by decrypting outputs with ChunkedCipher directly. Keys travel as Base64 strings, as
 * over the channel, and are decoded only where the test itself seals or opens a file. Images are
 * real JPEGs that Robolectric reads, while video facts and frames are fed to
 * ShadowMediaMetadataRetriever for each path. rewrap and extract share an archive built by
 * appending sealed files, and the sizes rewrap answers become the offsets for extract.
 */
package com.id.id.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.id.id.MainActivity
import com.id.id.call
import com.id.id.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.security.SecureRandom

/** Each "id/media" method as the Dart side calls it, through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class MediaChannelTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Launched per test instance, so each test gets its own activity and engine.
     */
    private val activity: MainActivity = launch()
    private val key = newKey()

    /**
     * 32 random bytes as a NO_WRAP Base64 string, the form the channel's key arguments take.
     */
    private fun newKey() =
        Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)

    private fun open(file: File, key: String) = ChunkedCipher.decrypt(file, Base64.decode(key, Base64.DEFAULT))

    private fun sealed(plain: ByteArray, key: String) =
        folder.newFile().also { ChunkedCipher.encryptBytes(plain, it, Base64.decode(key, Base64.DEFAULT)) }

    /**
     * Writes the sealed media and thumb next to the source, at its path plus ".media" and
     * ".thumb".
     */
    private fun import(source: File, video: Boolean) = call(
        activity, "import",
        mapOf(
            "source" to source.path, "media" to "${source.path}.media",
            "thumb" to "${source.path}.thumb", "key" to key, "video" to video,
        ),
    )

    /**
     * Decodes bounds only and answers the JPEG's width to height.
     */
    private fun size(jpeg: ByteArray) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, this)
    }.let { it.outWidth to it.outHeight }

    @Test
    fun importImageSealsARotatedThumbAndTheOriginal() {
        val source = folder.newFile("photo.jpg")
        source.outputStream().use {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // EXIF orientation 6 means rotated 90 degrees clockwise, so the answer's width and height
        // are the pixel sizes swapped.
        ExifInterface(source).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }
            .saveAttributes()
        val answer = import(source, video = false).value
        val expected = mapOf<String, Any>("width" to 800, "height" to 1200, "durationMs" to 0L, "size" to source.length())
        assertEquals(expected, answer)
        // 341 to 512 is the rotated 800 by 1200 image scaled to a long side of 512: 800 × 512 /
        // 1200 = 341.3, giving 341.
        assertEquals(341 to 512, size(open(File("${source.path}.thumb"), key)))
        // The media file holds the original bytes unchanged, EXIF included.
        assertArrayEquals(source.readBytes(), open(File("${source.path}.media"), key))
    }

    @Test
    fun importVideoTakesItsFactsFromTheRetriever() {
        val source = folder.newFile("clip.mp4")
        javaClass.getResourceAsStream("/clip.mp4")!!.use { input -> source.outputStream().use { input.copyTo(it) } }
        // What a device reports for this clip, recorded rotated by 90 degrees.
        for ((metadata, value) in listOf(
            METADATA_KEY_VIDEO_ROTATION to "90", METADATA_KEY_VIDEO_WIDTH to "64",
            METADATA_KEY_VIDEO_HEIGHT to "48", METADATA_KEY_DURATION to "1000",
        )) {
            ShadowMediaMetadataRetriever.addMetadata(source.path, metadata, value)
        }
        ShadowMediaMetadataRetriever.addFrame(source.path, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        val answer = import(source, video = true).value
        // Rotation 90 swaps the recorded 64 by 48 into width 48 and height 64, and durationMs is
        // the duration metadata as a Long.
        assertEquals(mapOf<String, Any>("width" to 48, "height" to 64, "durationMs" to 1000L, "size" to 2860L), answer)
        // The thumb keeps the frame's own 64 by 48, unrotated.
        assertEquals(64 to 48, size(open(File("${source.path}.thumb"), key)))
        assertArrayEquals(source.readBytes(), open(File("${source.path}.media"), key))
    }

    /** Rewraps each plaintext, sealed under [key], onto one archive under [archiveKey]. */
    private fun archive(archiveKey: String, vararg plains: ByteArray): Pair<File, List<Any?>> {
        // The archive is not created beforehand; each rewrap call appends to it.
        val archive = File(folder.root, "archive")
        return archive to plains.map {
            val arguments = mapOf(
                "source" to sealed(it, key).path, "sourceKey" to key,
                "target" to archive.path, "targetKey" to archiveKey,
            )
            call(activity, "rewrap", arguments).value
        }
    }

    @Test
    fun rewrapAppendsEachFileResealed() {
        val archiveKey = newKey()
        val (archive, answers) = archive(archiveKey, ByteArray(10), ByteArray(700_000))
        assertEquals(listOf(ChunkedCipher.encryptedSize(10), ChunkedCipher.encryptedSize(700_000)), answers)
        // The appended sealed files lie back to back with nothing between them.
        assertEquals(answers.sumOf { it as Long }, archive.length())
        // Decrypting from the start gives only the first 10-byte plaintext, so decrypt stops at
        // the end of the first sealed file.
        assertArrayEquals(ByteArray(10), open(archive, archiveKey))
    }

    @Test
    fun extractResealsTheFileAtAnOffset() {
        val archiveKey = newKey()
        val second = "second".toByteArray()
        val (archive, answers) = archive(archiveKey, ByteArray(10), second)
        val target = File(folder.root, "extracted")
        val targetKey = newKey()
        // The first answer is the first file's sealed size, which is where the second file starts
        // in the archive.
        val arguments = mapOf(
            "archive" to archive.path, "offset" to answers[0], "archiveKey" to archiveKey,
            "target" to target.path, "targetKey" to targetKey,
        )
        assertNull(call(activity, "extract", arguments).error)
        assertArrayEquals(second, open(target, targetKey))
    }

    @Test
    fun decryptAnswersThePlaintextOrAnErrorOnAChangedByte() {
        val file = sealed("plain".toByteArray(), key)
        val answer = call(activity, "decrypt", mapOf("path" to file.path, "key" to key))
        assertArrayEquals("plain".toByteArray(), answer.value as ByteArray)
        // Raising one byte must turn the answer into a "media" error rather than wrong plaintext.
        file.writeBytes(file.readBytes().also { it[30]++ })
        assertTrue(call(activity, "decrypt", mapOf("path" to file.path, "key" to key)).error!!.startsWith("media "))
    }

    @Test
    fun decryptToFileWritesThePlaintext() {
        val target = File(folder.root, "plain")
        val arguments = mapOf("path" to sealed("plain".toByteArray(), key).path, "key" to key, "target" to target.path)
        val answer = call(activity, "decryptToFile", arguments)
        assertNull(answer.error)
        assertEquals("plain", target.readText())
    }

    @Test
    fun failuresAnswerMediaErrors() {
        val file = sealed("plain".toByteArray(), key)
        // With no path given, the answer is the "media" code with a message that reads "null".
        assertEquals("media null", call(activity, "decrypt", mapOf("key" to key)).error)
        val wrongKey = call(activity, "decrypt", mapOf("path" to file.path, "key" to newKey()))
        assertTrue(wrongKey.error!!.startsWith("media "))
        // launch() keeps Robolectric from faking a decode of non-image data, so this text file
        // fails as an image.
        val text = folder.newFile("notes.jpg").apply { writeText("not an image") }
        assertEquals("media Unreadable image", import(text, video = false).error)
        // A failed import leaves neither output file behind.
        assertFalse(File("${text.path}.thumb").exists() || File("${text.path}.media").exists())
    }
}
