package com.dorvinia.bilitools.data

import android.content.Context

/** The signed-in session: its cookie, kept in private preferences. */
class SessionRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    val sessionCookie: String? get() = prefs.getString(KEY_COOKIE, null)

    val isLoggedIn: Boolean get() = sessionCookie != null

    private companion object {
        const val KEY_COOKIE = "cookie"
    }
}
