/*
 * The app's Material theme: the system's dynamic colours where they are on and offered, else a
 * scheme seeded with the settings' theme colour, light or dark with the system.
 */
package com.dorvinia.bilitools.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.dorvinia.bilitools.data.AppSettings

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun BiliToolsTheme(settings: AppSettings, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    val seed = colorResource(settings.themeColor.colorRes)
    val colorScheme = when {
        settings.dynamicColorEnabled && Build.VERSION.SDK_INT >= 31 ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme(
            primary = seed,
            onPrimary = Color.Black,
            primaryContainer = seed.copy(alpha = 0.35f).compositeOver(Color.Black),
            onPrimaryContainer = Color.White,
            secondary = seed,
        )
        else -> lightColorScheme(
            primary = seed,
            onPrimary = Color.White,
            primaryContainer = seed.copy(alpha = 0.2f).compositeOver(Color.White),
            onPrimaryContainer = Color.Black,
            secondary = seed,
        )
    }
    MaterialExpressiveTheme(colorScheme = colorScheme, motionScheme = MotionScheme.expressive(), content = content)
}
