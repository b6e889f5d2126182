/*
 * Produces creation extras for building a view model, preferring a caller-supplied producer and
 * otherwise using the activity's defaults.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * Falls back to the activity defaults both when no producer was given and when the producer
     * returns null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
