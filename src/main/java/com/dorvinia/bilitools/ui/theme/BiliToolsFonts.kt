/*
 * Font families built from bundled resource files, mapping Compose font weights to specific files.
 */
package com.dorvinia.bilitools.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dorvinia.bilitools.R

object BiliToolsFonts {
    /**
     * Holds only a Bold face, so text asking for other weights still resolves to this one file.
     */
    val googleSansFlexRond100: FontFamily =
        FontFamily(
            Font(R.font.google_sans_flex_600_rond100, FontWeight.Bold),
        )

    /**
     * Normal uses the 400 file, while Bold reuses the same 600 rond100 file as the family above.
     */
    val googleSansFlex: FontFamily =
        FontFamily(
            Font(R.font.google_sans_flex_400, FontWeight.Normal),
            Font(R.font.google_sans_flex_600_rond100, FontWeight.Bold),
        )
}
