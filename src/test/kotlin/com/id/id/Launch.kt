package com.id.id

import android.os.Looper
import android.view.WindowManager
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.security.MessageDigest
import java.time.Duration

/**
 * The start: launches [MainActivity] as Android does, prints what it set up, then plays the Dart
 * side through the Flutter stand-in. Runs only when named:
 * `mvn -q test -Dtest=Launch [-Dcall="METHOD name=value ..."] [-Dview="path=FILE key=BASE64"]`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = launch()
        val engine = activity.flutterEngine
        val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        println("FLAG_SECURE: $secure")
        println("id/media: " + name(engine.dartExecutor.binaryMessenger.handler("id/media")))
        println("id/encrypted-video: " + name(engine.platformViewsController.registry.factory(VIDEO)))
        System.getProperty("call")?.trim()?.let { line ->
            val answer = call(activity, line.substringBefore(' '), arguments(line.substringAfter(' ', "")))
            val value = answer.value
            println(
                when {
                    answer.error != null -> "error: ${answer.error}"
                    value is ByteArray -> "success: ${value.size} bytes, sha256 " +
                        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
                    else -> "success: $value"
                },
            )
        }
        System.getProperty("view")?.let { play(activity, arguments(it)) }
    }

    private fun name(registered: Any?) = registered?.javaClass?.name ?: "none"

    /** `name=value` words: true/false become Booleans, whole numbers Longs, the rest Strings. */
    private fun arguments(words: String) = words.split(' ').filter { '=' in it }.associate {
        val value = it.substringAfter('=')
        it.substringBefore('=') to (value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value)
    }

    private fun play(activity: MainActivity, params: Map<String, Any?>) {
        val view = try {
            createView(activity, params)
        } catch (e: Exception) {
            return println("error: $e")
        }
        val player = (view.getView() as PlayerView).player!!
        val states = mutableListOf(player.playbackState)
        for (step in 1..100) {
            if (player.playbackState == Player.STATE_ENDED || player.playerError != null) break
            idle(Duration.ofMillis(100))
            if (player.playbackState != states.last()) states += player.playbackState
        }
        val names = listOf("IDLE", "BUFFERING", "READY", "ENDED")
        println("states: " + states.joinToString(" ") { names[it - 1] })
        println("duration: ${player.duration} ms, position: ${player.currentPosition} ms")
        for (group in player.currentTracks.groups) {
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                println("track: ${format.sampleMimeType} ${format.width}x${format.height}")
            }
        }
        player.playerError?.let { println("player error: ${it.errorCodeName} ${it.cause}") }
        view.dispose()
        println("disposed")
    }
}

const val VIDEO = "id/encrypted-video"

/** What the Dart side gets back: a success value, or an error's code and message. */
class Answer(val value: Any?, val error: String?)

/** Launches [MainActivity], with Robolectric refusing what is not an image, as a device does. */
fun launch(): MainActivity {
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper for [time] of its clock, giving background threads a moment to answer. */
fun idle(time: Duration = Duration.ZERO) {
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(time)
}

/** Creates an "id/encrypted-video" view as the Dart side does, with [params] as creation params. */
fun createView(activity: MainActivity, params: Map<String, Any?>) =
    activity.flutterEngine.platformViewsController.registry.factory(VIDEO)!!.create(activity, 0, params)

/** Sends [method] on "id/media" as the Dart side does and idles until the answer arrives. */
fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>): Answer {
    var answer: Answer? = null
    activity.flutterEngine.dartExecutor.binaryMessenger.send(
        "id/media",
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = Answer(result, null)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Answer(null, "$errorCode $errorMessage")
            }
        },
    )
    for (step in 1..6000) answer?.let { return it } ?: idle()
    error("id/media did not answer")
}
