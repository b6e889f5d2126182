package com.dorvinia.bilitools.core

import android.app.Application

/** Holds the app's one [AppContainer]. */
class BiliToolsApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
