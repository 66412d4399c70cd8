// Stand-in for the shop SDK's YouzanBrowser (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdkx5

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebView
import com.youzan.androidsdk.YouzanSDK
import com.youzan.androidsdk.YouzanToken
import com.youzan.androidsdk.event.Event
import com.youzan.androidsdk.tool.Preference
import java.util.concurrent.ConcurrentHashMap

/**
 * The shop's browser: a WebView whose page sends messages through the "appBridge" script interface,
 * postMessage(key, data); each goes, on the main thread, to the event subscribed under that key.
 */
class YouzanBrowser(context: Context) : WebView(context) {
    private val events = ConcurrentHashMap<String, Event>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        Preference.init(context)
        addJavascriptInterface(MessageBridge(), "appBridge")
    }

    fun subscribe(event: Event) {
        events[event.subscribe()] = event
    }

    /** Sets the token's cookie for the page this browser shows. */
    fun sync(token: YouzanToken) {
        setCookie(url, token)
    }

    override fun loadUrl(url: String?) {
        YouzanSDK.token?.let { setCookie(url, it) }
        super.loadUrl(url)
    }

    private fun setCookie(url: String?, token: YouzanToken) {
        if (url != null) {
            CookieManager.getInstance().setCookie(url, "${token.cookieKey}=${token.cookieValue}")
        }
    }

    inner class MessageBridge {
        @JavascriptInterface
        fun postMessage(key: String?, data: String?) {
            val event = events[key] ?: return
            mainHandler.post { event.call(context, data) }
        }
    }
}
