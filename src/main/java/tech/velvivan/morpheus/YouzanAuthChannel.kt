package tech.velvivan.morpheus

import com.youzan.androidsdkx5.YouzanBrowser

/**
 * Holds the one shop browser that is open, from the view's creation until it is disposed.
 */
object YouzanAuthChannel {
    @Volatile
    @JvmStatic
    var webView: YouzanBrowser? = null
        private set

    fun bindWebView(webView: YouzanBrowser) {
        this.webView = webView
    }

    fun unbindWebView() {
        webView = null
    }
}
