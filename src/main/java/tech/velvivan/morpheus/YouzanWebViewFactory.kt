/*
 * Builds a YouzanWebView for each platform-view creation request and hands it the shared
 * messenger.
 */
package tech.velvivan.morpheus

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

// Factory
class YouzanWebViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE){
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        // Arguments decoded by StandardMessageCodec that are not a map become null, so the view is
        // created without loading a URL.
        val creationParams = args as? Map<String, Any>
        return YouzanWebView(context, messenger, id, creationParams)
    }
}
