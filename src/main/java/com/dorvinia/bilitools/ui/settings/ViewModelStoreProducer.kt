/*
 * Returns the activity's view model store when invoked, so view models made through it belong to
 * that activity.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
