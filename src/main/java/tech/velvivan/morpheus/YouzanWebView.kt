/*
 * Hosts a YouzanBrowser as a Flutter platform view and bridges it to Dart over one method channel.
 * Creation enables JavaScript, reports each finished page's title to Flutter, loads the optional
 * "url" creation parameter, and registers the browser with YouzanAuthChannel. When the browser
 * raises an auth event, it asks Flutter for a token map and syncs the token into the SDK and the
 * browser. dispose unbinds the browser from YouzanAuthChannel before destroying it.
 */
package tech.velvivan.morpheus

import android.content.Context
import android.util.Log
import android.view.View
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.youzan.androidsdk.YouzanSDK
import com.youzan.androidsdk.YouzanToken
import com.youzan.androidsdk.event.AbsAuthEvent
import com.youzan.androidsdkx5.YouzanBrowser
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class YouzanWebView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
    creationParams: Map<String, Any>?,
) : PlatformView {
    internal val webView = YouzanBrowser(context)
    private val methodChannel = MethodChannel(messenger, "tech.velvivan.easleep.app/YouzanAuthChannel")

    init {
        // 1. 初始化 WebView 基础设置
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 2. 页面加载完成后，回调 Flutter 层修改标题
                val title = view?.title ?: "官方商城"
                methodChannel.invokeMethod("update_web_title", title)
            }
        }

        // 3. 加载 Flutter 传来的 URL
        val initialUrl = creationParams?.get("url") as? String
        // When "url" is missing or is not a String, nothing loads and the view stays blank.
        if (initialUrl != null) {
            webView.loadUrl(initialUrl)
        }

        webView.subscribe(object : AbsAuthEvent() {
            override fun call(eventContext: Context?, needLogin: Boolean) {
                Log.d("SWTTEST", "有赞认证授权回调 needLogin->$needLogin")
                // 主动向 Flutter UI 层发送请求拿 Token
                methodChannel.invokeMethod("get_youzan_token", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // A non-map result or a missing key gives that field its default instead
                        // of throwing.
                        val map = result as? Map<*, *>
                        val cookieKey = map?.get("cookieKey") as String? ?: ""
                        val cookieValue = map?.get("cookieValue") as String? ?: ""
                        val yzOpenId = map?.get("yzOpenId") as String? ?: ""
                        val youzanToken = YouzanToken()
                        youzanToken.cookieKey = cookieKey
                        youzanToken.cookieValue = cookieValue
                        youzanToken.yzOpenId = yzOpenId
                        // 有赞授权
                        YouzanSDK.sync(context.applicationContext, youzanToken);
                        webView.sync(youzanToken)
                    }
                    override fun error(code: String, msg: String?, details: Any?) {
                        Log.e("SWTTEST", "获取 Youzan Token 失败: $msg")
                    }
                    override fun notImplemented() {}
                })
            }
        })

        // 4. 将 WebView 绑定到 YouzanAuthChannel
        YouzanAuthChannel.bindWebView(webView)
    }

    override fun getView(): View = webView

    override fun dispose() {
        // 解绑并销毁资源，防止泄露
        YouzanAuthChannel.unbindWebView()
        webView.stopLoading()
        webView.destroy()
        Log.d("SWTTEST", "YouzanWebView disposed")
    }
}
