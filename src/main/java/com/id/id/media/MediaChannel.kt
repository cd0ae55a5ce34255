/*
 * Runs media import and cipher jobs that Flutter requests over a method channel, off the main
 * thread. onMethodCall queues each call on a pool. handle picks the operation by method name and
 * unpacks path and Base64 key arguments, and the answer or exception is posted back on the main
 * looper. Import builds a preview first, then writes an encrypted thumbnail and an encrypted copy
 * of the source through ChunkedCipher.
 */
package com.id.id.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

/** Owns all media byte crunching behind the "id/media" method channel.
 *  Callers pass file PATHS, never byte arrays. Methods run on a small
 *  pool and answer on the main thread.
 */
class MediaChannel(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    private companion object {
        const val NAME = "id/media"
        /// Thumbnail longest edge.
        const val THUMB_SIZE = 512
    }

    private val channel = MethodChannel(messenger, NAME)
    /**
     * Two workers, so at most two calls run at once; later calls wait in the pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            try {
                val value = handle(call)
                // Replies go through the main looper because Flutter expects method channel
                // results on the platform thread.
                Handler(Looper.getMainLooper()).post { result.success(value) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    // Any Exception reaches Dart as error code "media" with the exception message,
                    // including the NullPointerException the !! helpers throw for a missing
                    // argument.
                    result.error("media", e.message, null)
                }
            }
        }
    }

    private fun handle(call: MethodCall): Any? {
        fun file(key: String) = File(call.argument<String>(key)!!)
        fun key(name: String) = Base64.decode(call.argument<String>(name)!!, Base64.DEFAULT)
        return when (call.method) {
            "import" -> import_(
                file("source"), file("media"), file("thumb"),
                key("key"), call.argument<Boolean>("video")!!,
            )
            "rewrap" -> ChunkedCipher.rewrap(
                file("source"), key("sourceKey"),
                file("target"), key("targetKey"),
            )
            "extract" -> {
                // offset is read as Number because the codec can deliver a Dart int as either
                // Integer or Long.
                ChunkedCipher.extract(
                    file("archive"), call.argument<Number>("offset")!!.toLong(),
                    key("archiveKey"), file("target"), key("targetKey"),
                )
                // An explicit null makes the call succeed with no value.
                null
            }
            "decrypt" -> ChunkedCipher.decrypt(file("path"), key("key"))
            "decryptToFile" -> {
                ChunkedCipher.decryptToFile(file("path"), key("key"), file("target"))
                null
            }
            else -> throw IllegalArgumentException("Unknown method ${call.method}")
        }
    }

    /**
     * Dimensions are as displayed, after rotation; durationMs is 0 for images.
     */
    private class Preview(
        val jpeg: ByteArray,
        val width: Int,
        val height: Int,
        val durationMs: Long,
    )

    /// Source file -> encrypted JPEG thumbnail + encrypted original;
    /// returns width, height, duration and size of the source.
    private fun import_(
        source: File, media: File, thumb: File, key: ByteArray, video: Boolean,
    ): Map<String, Any> {
        /**
         * The preview is built before any encryption, so an unreadable source fails before thumb
         * or media is written.
         */
        val preview = if (video) videoPreview(source) else imagePreview(source)
        ChunkedCipher.encryptBytes(preview.jpeg, thumb, key)
        ChunkedCipher.encryptFile(source, media, key)
        /**
         * size is the length of the plain source file, not of the encrypted output.
         */
        return mapOf(
            "width" to preview.width,
            "height" to preview.height,
            "durationMs" to preview.durationMs,
            "size" to source.length(),
        )
    }

    /// Two-pass sample decode: bounds first, then power-of-two sampling
    /// that stays at or above THUMB_SIZE; EXIF rotation is baked into the
    /// thumbnail.
    private fun imagePreview(source: File): Preview {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // A failed bounds decode leaves outWidth non-positive, which counts as unreadable.
        if (bounds.outWidth <= 0) throw IllegalArgumentException("Unreadable image")
        var scale = 1
        // Example: a 4000x3000 image gives 4000/2=2000 and 4000/4=1000, both at least 512, but
        // 4000/8=500 is not, so scale ends at 4 and the decode is 1000x750.
        while (max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= THUMB_SIZE) {
            scale *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            source.path, BitmapFactory.Options().apply { inSampleSize = scale },
        ) ?: throw IllegalArgumentException("Unreadable image")
        val orientation = ExifInterface(source.path).rotationDegrees
        val quarterTurn = orientation == 90 || orientation == 270
        val bitmap = rotated(decoded, orientation)
        // Reported size comes from the full-resolution bounds, swapped for quarter turns:
        // 4000x3000 at 90 degrees reports width 3000 and height 4000.
        return Preview(
            jpeg = jpeg(bitmap),
            width = if (quarterTurn) bounds.outHeight else bounds.outWidth,
            height = if (quarterTurn) bounds.outWidth else bounds.outHeight,
            durationMs = 0,
        )
    }

    /// Width/height are stored unrotated plus rotation.
    private fun videoPreview(source: File): Preview {
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(source.path)
            // Missing or non-numeric metadata reads as 0, so width, height, rotation or duration
            // can be 0 instead of failing.
            fun number(key: Int): Long = metadata.extractMetadata(key)?.toLongOrNull() ?: 0
            val rotation = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            val quarterTurn = rotation == 90 || rotation == 270
            val rawWidth = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val rawHeight = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            // A null frame at time 0 means no decodable picture, and the import fails.
            val frame = metadata.getFrameAtTime(0)
                ?: throw IllegalArgumentException("Unreadable video")
            return Preview(
                jpeg = jpeg(frame),
                width = if (quarterTurn) rawHeight else rawWidth,
                height = if (quarterTurn) rawWidth else rawHeight,
                durationMs = number(MediaMetadataRetriever.METADATA_KEY_DURATION),
            )
        } finally {
            // Released in finally, so the retriever is freed on success and on failure.
            metadata.release()
        }
    }

    private fun rotated(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
        )
    }

    private fun jpeg(bitmap: Bitmap): ByteArray {
        // Example: a 1000x750 bitmap gives factor 0.512 and a 512x384 thumbnail; bitmaps whose
        // longest edge is 512 or less are encoded at their own size, never enlarged.
        val factor = THUMB_SIZE.toFloat() / max(bitmap.width, bitmap.height)
        val scaled = if (factor < 1f) {
            Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * factor).toInt(),
                (bitmap.height * factor).toInt(), true,
            )
        } else {
            bitmap
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
        return out.toByteArray()
    }
}
