/*
 * Base for events subscribed under "customAction": call parses the incoming data as JSON, reads
 * its "action" field and passes that action with the raw data string to the subclass's callAction.
 */
package com.youzan.androidsdk.event

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import org.json.JSONException
import org.json.JSONObject

@Keep
abstract class AbsCustomEvent : com.youzan.androidsdk.event.Event {

    val TAG = "AbsCustomEvent"

    private val KEY_ACTION: String = "action"

    /**
     * 获取订阅标志
     */
    override fun subscribe(): String {
        return "customAction"
    }

    override fun call(context: Context?, data: String?) {
        // A null context or data, unparseable JSON or an empty action each return early, and
        // callAction is not run.
        if (context == null || data == null) return
        var dataJson: JSONObject? = null
        try {
            dataJson = JSONObject(data)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        val action: String = dataJson.optString(KEY_ACTION) ?: ""
        if (TextUtils.isEmpty(action)) {
            Log.e("DoActionEvent", "Action 异常")
            return
        }
        callAction(context, action, data)
    }

    abstract fun callAction(context: Context, action: String, data: String)

}
