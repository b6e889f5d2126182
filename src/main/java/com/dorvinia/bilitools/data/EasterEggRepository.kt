/*
 * Counts app launches and media downloads in private shared preferences and keeps at most one
 * pending milestone string for later pickup. A milestone is stored when a count hits a listed
 * value or when the running byte total first reaches TERABYTE. An unclaimed milestone is
 * overwritten by a newer one. takePendingMilestone reads the slot, clears it and decodes it, so
 * each milestone is handed out once. The record and take methods are synchronized, so their
 * read-increment-write steps don't interleave on one instance. Localized copy JSON is read from
 * assets once per language and then served from a cache.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

class EasterEggRepository(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Per-language parsed copy; getOrPut keeps the first stored value even if concurrent callers
     * both parse the asset.
     */
    private val copies = ConcurrentHashMap<EggCopyLanguage, EasterEggCopy>()

    fun copy(language: EggCopyLanguage): EasterEggCopy = copies.getOrPut(language) {
        appContext.assets.open("easter_eggs/${language.assetName}.json").use { input ->
            EasterEggCopy.parse(input.readBytes().decodeToString())
        }
    }

    @Synchronized
    fun recordAppLaunch() {
        val count = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1
        val editor = prefs.edit().putInt(KEY_LAUNCH_COUNT, count)
        // For example, the 233rd launch stores "launch:233".
        if (count in LAUNCH_MILESTONES) editor.putString(KEY_PENDING_MILESTONE, encode(EggMilestone.Launch(count)))
        editor.apply()
    }

    @Synchronized
    fun recordMediaDownloaded(bytes: Long) {
        val count = prefs.getInt(KEY_DOWNLOAD_COUNT, 0) + 1
        val previousBytes = prefs.getLong(KEY_DOWNLOAD_BYTES, 0L)
        // Negative sizes add nothing, so the total never shrinks.
        val totalBytes = previousBytes + bytes.coerceAtLeast(0L)
        val milestone = when {
            // This fires only on the crossing and takes priority over a count milestone in the
            // same call. For example, a first download of 2 TiB yields Terabyte, not Downloads(1).
            previousBytes < TERABYTE && totalBytes >= TERABYTE -> EggMilestone.Terabyte
            count in DOWNLOAD_MILESTONES -> EggMilestone.Downloads(count)
            else -> null
        }
        val editor = prefs.edit()
            .putInt(KEY_DOWNLOAD_COUNT, count)
            .putLong(KEY_DOWNLOAD_BYTES, totalBytes)
        if (milestone != null) editor.putString(KEY_PENDING_MILESTONE, encode(milestone))
        editor.apply()
    }

    @Synchronized
    fun takePendingMilestone(): EggMilestone? {
        val value = prefs.getString(KEY_PENDING_MILESTONE, null) ?: return null
        // The slot is cleared before decoding, so an unparseable value is dropped and null is
        // returned.
        prefs.edit().remove(KEY_PENDING_MILESTONE).apply()
        return decode(value)
    }

    private fun encode(milestone: EggMilestone): String = when (milestone) {
        is EggMilestone.Launch -> "launch:${milestone.count}"
        is EggMilestone.Downloads -> "downloads:${milestone.count}"
        EggMilestone.Terabyte -> "terabyte"
    }

    /**
     * Reverses encode. An unknown kind or a non-numeric count gives null.
     */
    private fun decode(value: String): EggMilestone? {
        val parts = value.split(':')
        return when (parts.getOrNull(0)) {
            "launch" -> parts.getOrNull(1)?.toIntOrNull()?.let(EggMilestone::Launch)
            "downloads" -> parts.getOrNull(1)?.toIntOrNull()?.let(EggMilestone::Downloads)
            "terabyte" -> EggMilestone.Terabyte
            else -> null
        }
    }

    companion object {
        private const val PREFS_NAME = "easter_eggs"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_DOWNLOAD_COUNT = "media_download_count"
        private const val KEY_DOWNLOAD_BYTES = "media_download_bytes"
        private const val KEY_PENDING_MILESTONE = "pending_milestone"
        val LAUNCH_MILESTONES = setOf(100, 233, 666, 1_000, 2_333)
        val DOWNLOAD_MILESTONES = setOf(1, 100, 1_000)
        /**
         * Equal to 1024^4 bytes.
         */
        const val TERABYTE: Long = 1_099_511_627_776L
    }
}
