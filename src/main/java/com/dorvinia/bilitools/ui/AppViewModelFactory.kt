/*
 * Builds the app's view models from the one [AppContainer].
 */
package com.dorvinia.bilitools.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorvinia.bilitools.core.AppContainer
import com.dorvinia.bilitools.ui.history.HistoryViewModel
import com.dorvinia.bilitools.ui.login.LoginViewModel
import com.dorvinia.bilitools.ui.parse.ParseViewModel

/**
 * Every view model gets the same container, so they all share one set of repositories.
 */
class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        ParseViewModel::class.java -> ParseViewModel(container)
        LoginViewModel::class.java -> LoginViewModel(container)
        HistoryViewModel::class.java -> HistoryViewModel(container)
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T
}
