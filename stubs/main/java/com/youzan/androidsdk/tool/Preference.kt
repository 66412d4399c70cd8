// Stand-in for the shop SDK's Preference (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk.tool

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's small key-value store, kept in the app's SharedPreferences.
 */
class Preference private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    companion object {
        private const val NAME = "sdk_preference"

        @Volatile
        private var instance: Preference? = null

        /** Opens the store in the app's context; the SDK's browser does so when it is made. */
        @JvmStatic
        fun init(context: Context) {
            instance = Preference(context.applicationContext)
        }

        @JvmStatic
        fun instance(): Preference = checkNotNull(instance) { "Preference used before the SDK had a context" }
    }
}
