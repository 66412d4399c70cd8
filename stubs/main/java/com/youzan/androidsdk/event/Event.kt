// Stand-in for the shop SDK's Event (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk.event

import android.content.Context

/**
 * A message handler of the shop's page: a browser calls it with the message's data when the page sends
 * a message under its subscribe() key.
 */
interface Event {
    fun subscribe(): String

    fun call(context: Context?, data: String?)
}
