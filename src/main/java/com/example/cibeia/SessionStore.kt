/*
 * Keeps the session's server URL, cookie and user name in private shared preferences. Each getter
 * falls back to a default when its key is absent.
 */
package com.example.cibeia

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cibe_session", Context.MODE_PRIVATE)
    val serverUrl: String get() = prefs.getString("serverUrl", "https://server.example/cibeIA") ?: "https://server.example/cibeIA"
    val cookie: String get() = prefs.getString("cookie", "") ?: ""
    val userName: String get() = prefs.getString("userName", "Usuário") ?: ""
    fun save(serverUrl: String, cookie: String, userName: String) {
        prefs.edit()
            .putString("serverUrl", serverUrl)
            .putString("cookie", cookie)
            .putString("userName", userName)
            .apply()
    }
    fun clear() {
        // The server URL is kept, so the next login still targets the last server used.
        prefs.edit().remove("cookie").remove("userName").apply()
    }
}
