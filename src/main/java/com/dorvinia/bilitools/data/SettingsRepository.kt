/*
 * Keeps [AppSettings] in shared preferences as one JSON value; a missing field takes its default.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One in-memory copy in the flow is the source that readers use, and every change goes through
 * update, which also writes the whole object back as JSON.
 */
class SettingsRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(AppSettings::class.java)
    /**
     * Decoded once, when the repository is built; with nothing stored, every field comes from
     * AppSettings' defaults.
     */
    private val _settings = MutableStateFlow(
        prefs.getString(KEY_SETTINGS, null)?.let(adapter::fromJson) ?: AppSettings()
    )
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Keeps each change and its write together, so two callers cannot interleave and leave an
     * older object as the last one written.
     */
    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) {
        _settings.update(transform)
        // Encodes the value after the transform, so the stored JSON is the newest state and not
        // the one the caller saw.
        prefs.edit().putString(KEY_SETTINGS, adapter.toJson(_settings.value)).apply()
    }

    /**
     * UpdateRepository compares a release's versionName with this value, so storing "2.1.0" makes
     * that exact release report as up to date.
     */
    fun setIgnoredUpdateVersion(versionName: String) = update { it.copy(ignoredUpdateVersion = versionName) }

    private companion object {
        const val PREFS_NAME = "settings"
        const val KEY_SETTINGS = "app_settings"
    }
}
