/*
 * Holds the app's one [AppContainer], and starts the download worker and its notification.
 */
package com.dorvinia.bilitools.core

import android.app.Application

class BiliToolsApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        container.downloadWorker.start()
        container.downloadNotifier.start(container.appScope)
    }
}
