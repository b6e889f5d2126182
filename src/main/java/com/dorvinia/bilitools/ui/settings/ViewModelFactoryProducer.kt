/*
 * Supplies the activity's default view model factory, read each time it is invoked rather than at
 * construction.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProducer(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
