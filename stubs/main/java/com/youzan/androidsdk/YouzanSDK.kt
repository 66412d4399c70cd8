// Stand-in for the shop SDK's YouzanSDK (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk

import android.content.Context

/**
 * The SDK's entry: keeps the last synced token, whose cookie each shop page a browser opens afterwards
 * gets.
 */
object YouzanSDK {
    @Volatile
    @JvmStatic
    var token: YouzanToken? = null
        private set

    @JvmStatic
    fun sync(context: Context, token: YouzanToken) {
        this.token = token
    }
}
