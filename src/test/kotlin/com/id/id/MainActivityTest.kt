package com.id.id

import android.view.WindowManager
import com.id.id.media.EncryptedVideoViewFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSecuresTheWindowAnswersTheChannelAndRegistersTheView() {
        val activity = launch()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // call joins code and message with a space, so this is code "media" with message "Unknown
        // method nope".
        assertEquals("media Unknown method nope", call(activity, "nope", emptyMap()).error)
        val factory = activity.flutterEngine.platformViewsController.registry.factory(VIDEO)
        assertTrue(factory is EncryptedVideoViewFactory)
    }
}
