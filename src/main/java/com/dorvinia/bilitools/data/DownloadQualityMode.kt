/*
 * Maps stored strings to a quality mode.
 */
package com.dorvinia.bilitools.data

/**
 * 下载质量模式。
 */
enum class DownloadQualityMode(val value: String) {
    Highest("highest"),
    Lowest("lowest"),
    Fixed("fixed");

    companion object {
        /**
         * Null or unknown strings fall back to Highest, so parsing never throws.
         */
        fun fromValue(value: String?): DownloadQualityMode =
            entries.firstOrNull { it.value == value } ?: Highest
    }
}
