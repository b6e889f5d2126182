/*
 * The signed-in session: its cookie, kept in private preferences and sent with every request.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor

/**
 * The saved cookie is the only state here; sessionCookie, isLoggedIn and the interceptor read it
 * from the preferences on each use, so a save or clear shows up in the next request, while
 * loggedIn is a flow that save and clear keep in step.
 */
class SessionRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Seeded from the stored cookie, so a cookie saved in an earlier run counts as signed in from
     * the start.
     */
    private val _loggedIn = MutableStateFlow(prefs.getString(KEY_COOKIE, null) != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    val sessionCookie: String? get() = prefs.getString(KEY_COOKIE, null)

    val isLoggedIn: Boolean get() = sessionCookie != null

    fun save(cookie: String) {
        // apply() writes to disk in the background, but later reads of the preferences already see
        // the new value.
        prefs.edit().putString(KEY_COOKIE, cookie).apply()
        _loggedIn.value = true
    }

    fun clear() {
        prefs.edit().remove(KEY_COOKIE).apply()
        _loggedIn.value = false
    }

    /** Adds the session cookie to each request while signed in. */
    val interceptor = Interceptor { chain ->
        val cookie = sessionCookie
        // With no cookie the request goes out unchanged; header() replaces any Cookie header the
        // request already carried.
        chain.proceed(if (cookie == null) chain.request() else chain.request().newBuilder().header("Cookie", cookie).build())
    }

    private companion object {
        const val KEY_COOKIE = "cookie"
    }
}
