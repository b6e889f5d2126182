/*
 * Draws one list row as text. The invoke extension on LazyItemScope looks up the annotated line at
 * the given index and renders it in the bodyMedium style with its font family replaced.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.ui.theme.BiliToolsFonts

class LicenseBottomSheetItemContent(private val items: List<AnnotatedString>, private val typography: Typography) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // idx must lie in 0 until items.size, or this lookup throws.
        val line = items[idx]
        // copy keeps the rest of bodyMedium and swaps only the font family; 12 dp above and below
        // spaces the rows apart.
        Text(line, Modifier.padding(vertical = 12.dp), style = typography.bodyMedium.copy(fontFamily = BiliToolsFonts.googleSansFlex))
    }
}
