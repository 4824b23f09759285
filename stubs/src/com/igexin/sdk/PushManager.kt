// Stand-in for the push service SDK's PushManager (com.igexin.sdk), which the Maven registry does
// not serve. It is not that SDK: it talks to no push server and only gives the client id this
// install registered, made once (random hex) and kept on the device in SharedPreferences.
package com.igexin.sdk

import android.content.Context
import java.util.UUID

class PushManager private constructor() {

    /** The same id on every call, and across restarts, until the app's data is cleared. */
    @Synchronized
    fun getClientid(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_CLIENT_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_CLIENT_ID, id).commit()
        return id
    }

    companion object {
        private const val PREFS = "push_stand_in"
        private const val KEY_CLIENT_ID = "client_id"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
