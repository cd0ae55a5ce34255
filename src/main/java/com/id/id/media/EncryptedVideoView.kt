/*
 * Shows a locally stored encrypted media file in a Flutter platform view backed by a Media3
 * PlayerView. The creation params give the file path and a Base64 key, and the player reads the
 * file only through EncryptedDataSource. Playback starts once the player is prepared and ends when
 * dispose detaches the view and frees the player.
 */
package com.id.id.media

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.id.id.R
import io.flutter.plugin.platform.PlatformView
import java.io.File

/** Plays encrypted media through the regular ExoPlayer engine. */
class EncryptedVideoView(context: Context, args: Map<*, *>) : PlatformView {
    private val player = ExoPlayer.Builder(context).build()
    private val view = LayoutInflater.from(context).inflate(R.layout.encrypted_video, null) as PlayerView

    override fun getView(): View = view

    init {
        val file = File(args["path"] as String)
        val key = Base64.decode(args["key"] as String, Base64.DEFAULT)
        // Each time the player asks the factory, it gets a new EncryptedDataSource over the same
        // file and key.
        val factory = DataSource.Factory { EncryptedDataSource(file, key) }
        val source = ProgressiveMediaSource.Factory(factory)
            .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
        view.player = player
        view.setShowPreviousButton(false)
        view.setShowNextButton(false)
        player.setMediaSource(source)
        player.prepare()
        player.playWhenReady = true
    }

    override fun dispose() {
        view.player = null
        player.release()
    }
}
