package com.dorvinia.bilitools.core

import android.app.Application

/** Holds the app's one [AppContainer], and starts the download worker and its notification. */
class BiliToolsApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        container.downloadWorker.start()
        container.downloadNotifier.start(container.appScope)
    }
}
