/*
 * Builds one EncryptedVideoView per create call, decoding creation params with
 * StandardMessageCodec; args that are not a map fail the cast.
 */
package com.id.id.media

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Creates EncryptedVideoView instances from their creation params. */
class EncryptedVideoViewFactory :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        EncryptedVideoView(context, args as Map<*, *>)
}
