/*
 * Plays a sealed clip through the "id/encrypted-video" view and drives EncryptedDataSource by
 * hand. The view test seals the clip.mp4 resource, creates the view with the file path and a
 * Base64 key, idles until the player is READY, and checks duration, track and release on dispose.
 * The source test opens at offsets and lengths across a chunk boundary, checks the bytes read and
 * the clamping at the end, and checks that a reopen reads the file afresh.
 */
package com.id.id.media

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.ui.PlayerView
import com.id.id.createView
import com.id.id.idle
import com.id.id.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class EncryptedVideoViewTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val key = Random.nextBytes(32)

    @Test
    fun viewPlaysASealedVideoAndDisposeReleasesIt() {
        val file = folder.newFile()
        val clip = File(javaClass.getResource("/clip.mp4")!!.toURI())
        ChunkedCipher.encryptFile(clip, file, key)
        val params = mapOf("path" to file.path, "key" to Base64.encodeToString(key, Base64.NO_WRAP))
        val view = createView(launch(), params)
        val playerView = view.getView() as PlayerView
        val player = playerView.player!!
        // Idles 10 ms of looper time only while the player is not READY, for at most 100 steps;
        // the next assertion catches a player that never got there.
        for (step in 1..100) if (player.playbackState != Player.STATE_READY) idle(Duration.ofMillis(10))
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(1000, player.duration)
        val video = player.currentTracks.groups.single().getTrackFormat(0)
        assertEquals("video/avc 64x48", "${video.sampleMimeType} ${video.width}x${video.height}")
        view.dispose()
        assertNull(playerView.player)
    }

    /**
     * read answers a byte count or the negative RESULT_END_OF_INPUT. Clamping to 0 turns the end
     * into an empty array, and copyOf trims to what came back, so 5 bytes left gives a 5-byte
     * array.
     */
    private fun read(source: EncryptedDataSource, count: Int): ByteArray {
        val buffer = ByteArray(count)
        return buffer.copyOf(source.read(buffer, 0, count).coerceAtLeast(0))
    }

    @Test
    fun dataSourceReadsClampsAndReopensClean() {
        val plain = Random.nextBytes(ChunkedCipher.CHUNK_SIZE + 1000)
        val file = folder.newFile().also { ChunkedCipher.encryptBytes(plain, it, key) }
        val source = EncryptedDataSource(file, key)
        fun open(position: Long, length: Long = C.LENGTH_UNSET.toLong()) =
            source.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).setLength(length).build())
        val inSecond = ChunkedCipher.CHUNK_SIZE + 10L
        // open answers the bytes left: (CHUNK_SIZE + 1000) - (CHUNK_SIZE + 10) = 990.
        assertEquals(990, open(inSecond))
        assertArrayEquals(plain.copyOfRange(inSecond.toInt(), inSecond.toInt() + 100), read(source, 100))
        source.close()
        // 100 bytes are asked but only 5 are left, so open clamps the length to 5.
        assertEquals(5, open(plain.size - 5L, length = 100))
        assertArrayEquals(plain.copyOfRange(plain.size - 5, plain.size), read(source, 100))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(1), 0, 1))
        source.close()
        // The file is sealed anew in place: a new open must not serve the old chunk.
        val again = Random.nextBytes(plain.size)
        ChunkedCipher.encryptBytes(again, file, key)
        open(inSecond)
        assertArrayEquals(again.copyOfRange(inSecond.toInt(), inSecond.toInt() + 100), read(source, 100))
    }
}
