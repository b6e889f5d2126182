package com.dorvinia.bilitools.core

import android.content.Context
import com.dorvinia.bilitools.data.EasterEggRepository
import com.dorvinia.bilitools.data.SettingsRepository

/** The repositories that the whole app shares, made once per process. */
class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    val easterEggRepository = EasterEggRepository(context)
}

val Context.appContainer: AppContainer
    get() = (applicationContext as BiliToolsApplication).container

@JvmName("appContainerOf")
fun Context.getAppContainer(): AppContainer = appContainer

@JvmName("appContainerFor")
fun getAppContainer(context: Context): AppContainer = context.appContainer
