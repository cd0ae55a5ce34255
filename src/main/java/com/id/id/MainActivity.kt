/*
 * Hosts the Flutter app in a fragment activity and marks its window secure when it is created.
 * When the engine is configured, it attaches the media method channel to the engine's messenger
 * and registers the encrypted-video platform view factory.
 */
package com.id.id

import android.os.Bundle
import android.view.WindowManager
import com.id.id.media.EncryptedVideoViewFactory
import com.id.id.media.MediaChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots, screen recording and recents thumbnails app-wide.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
    }

    /**
     * The "id/encrypted-video" view type must match the string the Dart side uses to create the
     * platform view.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Media method channel.
        MediaChannel(flutterEngine.dartExecutor.binaryMessenger)
        // Platform view for encrypted video playback.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "id/encrypted-video",
            EncryptedVideoViewFactory(),
        )
    }
}
