/*
 * Turns one JSON document of easter-egg text into typed copy objects. `parse` reads every section
 * with org.json getters, builds the nested result, mascot and profile groups, and converts numeric
 * object keys into map keys. `milestone` later looks up the text for a reached milestone. Parsing
 * is all-or-nothing: a missing key or a non-numeric milestone key throws before any object is
 * returned.
 */
package com.dorvinia.bilitools.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds every easter-egg string. The maps keyed by numbers are keyed by the count that triggers
 * their text.
 */
data class EasterEggCopy(
    val tips: List<String>,
    val rickrollTip: String,
    val lateNightTips: List<String>,
    val aprilFoolsTips: List<String>,
    val dateTips: Map<String, String>,
    val appBirthday: String,
    val launchMilestones: Map<Int, String>,
    val downloadMilestones: Map<Int, String>,
    val downloadTerabyte: String,
    val cheers: String,
    val parseAir: String,
    val result: ResultEggCopy,
    val mascot: MascotEggCopy,
    val profile: ProfileEggCopy,
    val loginWait: String
) {
    /**
     * Launch and download counts match only exact keys from the JSON, so a count of 7 with no "7"
     * entry gives null. Terabyte always yields its single string.
     */
    fun milestone(milestone: EggMilestone): String? = when (milestone) {
        is EggMilestone.Launch -> launchMilestones[milestone.count]
        is EggMilestone.Downloads -> downloadMilestones[milestone.count]
        EggMilestone.Terabyte -> downloadTerabyte
    }

    companion object {
        const val RICKROLL_TARGET = "BV1GJ411x7h7"

        /**
         * Uses get* rather than opt*, so a missing section or field throws JSONException instead
         * of falling back to a default.
         */
        fun parse(json: String): EasterEggCopy {
            val obj = JSONObject(json)
            val result = obj.getJSONObject("result")
            val mascot = obj.getJSONObject("mascot")
            val profile = obj.getJSONObject("profile")
            // The numeric maps turn keys such as "10" into 10, while follower keys become Long. A
            // key like "ten" makes toInt or toLong throw NumberFormatException.
            return EasterEggCopy(
                tips = obj.getJSONArray("tips").strings(),
                rickrollTip = obj.getString("rickrollTip"),
                lateNightTips = obj.getJSONArray("lateNightTips").strings(),
                aprilFoolsTips = obj.getJSONArray("aprilFoolsTips").strings(),
                dateTips = obj.getJSONObject("dateTips").stringMap { it },
                appBirthday = obj.getString("appBirthday"),
                launchMilestones = obj.getJSONObject("launchMilestones").stringMap { it.toInt() },
                downloadMilestones = obj.getJSONObject("downloadMilestones").stringMap { it.toInt() },
                downloadTerabyte = obj.getString("downloadTerabyte"),
                cheers = obj.getString("cheers"),
                parseAir = obj.getString("parseAir"),
                result = ResultEggCopy(
                    developer = result.getString("developer"),
                    founder = result.getString("founder"),
                    firstUpload = result.getString("firstUpload"),
                    treasure = result.getString("treasure"),
                    vintage = result.getString("vintage"),
                    fresh = result.getString("fresh"),
                ),
                mascot = MascotEggCopy(
                    pokes = mascot.getJSONObject("pokes").stringMap { it.toInt() },
                    signal = mascot.getString("signal"),
                    drag = mascot.getString("drag"),
                ),
                profile = ProfileEggCopy(
                    levelMax = profile.getString("levelMax"),
                    levelSenior = profile.getString("levelSenior"),
                    levelZero = profile.getString("levelZero"),
                    levelOther = profile.getString("levelOther"),
                    coins = profile.getString("coins"),
                    followers = profile.getJSONObject("followers").stringMap { it.toLong() },
                ),
                loginWait = obj.getString("loginWait"),
            )
        }

        /**
         * Fills the list by index from 0 to length minus 1, keeping the array's order.
         */
        private fun JSONArray.strings(): List<String> = List(length(), ::getString)

        /**
         * Values stay strings while each key goes through the given converter. If two keys convert
         * to the same value, such as "7" and "07" both becoming 7, associate keeps the later one.
         */
        private fun <K> JSONObject.stringMap(key: (String) -> K): Map<K, String> =
            keys().asSequence().associate { key(it) to getString(it) }
    }
}
