// Stand-in for the Flutter embedding's platform views, in process: the registry keeps factories
// by view type, and factory() is the Dart side's entry to create a view of a registered type.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View

    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewType, factory) == null

    fun factory(viewType: String): PlatformViewFactory? = factories[viewType]
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
