/*
 * Gives composables localized easter-egg text. It picks a language from the configuration's
 * locales, loads the copy from the app container's repository, and formats it without depending on
 * the locale.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.dorvinia.bilitools.core.appContainer
import com.dorvinia.bilitools.data.EasterEggCopy
import com.dorvinia.bilitools.data.EggCopyLanguage
import java.util.Locale

@Composable
internal fun rememberEasterEggCopy(): EasterEggCopy? {
    val context = LocalContext.current
    val locales = LocalConfiguration.current.locales
    // Keyed on context and locales, so a locale change loads the copy again. It gives null when no
    // language resolves.
    return remember(context, locales) {
        val language = EggCopyLanguage.resolve(locales) ?: return@remember null
        context.applicationContext.appContainer.easterEggRepository.copy(language)
    }
}

fun String.formatEggCopy(vararg args: Any?): String {
    // Locale.ROOT keeps number formatting the same whatever the user's locale.
    return String.format(Locale.ROOT, this, *args)
}
