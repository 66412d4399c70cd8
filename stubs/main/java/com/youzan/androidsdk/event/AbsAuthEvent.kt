// Stand-in for the shop SDK's AbsAuthEvent (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk.event

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * The page asks the app for the user's login; its data tells whether the page needs the user logged in.
 */
abstract class AbsAuthEvent : Event {

    override fun subscribe(): String = "auth"

    override fun call(context: Context?, data: String?) {
        val needLogin = try {
            data != null && JSONObject(data).optBoolean("needLogin")
        } catch (e: JSONException) {
            false
        }
        call(context, needLogin)
    }

    abstract fun call(eventContext: Context?, needLogin: Boolean)
}
