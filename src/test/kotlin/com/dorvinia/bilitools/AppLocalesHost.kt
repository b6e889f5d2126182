package com.dorvinia.bilitools

import android.app.LocaleManager
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

/**
 * The host's part of per-app languages, which Robolectric's LocaleManager only stores: as the
 * system does on a device, a new choice of languages becomes the app's configuration (the device's
 * own, en-US here, when none is chosen), applied on the main thread whichever thread chose it.
 */
@Implements(value = LocaleManager::class, minSdk = 33, isInAndroidSdk = false)
class AppLocalesHost : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList) {
        if (locales == getApplicationLocales(packageName)) return
        super.setApplicationLocales(packageName, locales)
        val qualifiers = "+" + if (locales.isEmpty) "en-rUS" else "b+" + locales[0].toLanguageTag().replace('-', '+')
        Handler(Looper.getMainLooper()).post { RuntimeEnvironment.setQualifiers(qualifiers) }
    }
}
