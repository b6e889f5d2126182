/*
 * A two-argument function object that hands the shape and scope, unchanged and in that order, to
 * clearNamingTemplate on the held SettingsViewModel.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope

internal class ClearNamingTemplateAction(
    private val receiver: SettingsViewModel,
) : (NamingShape, NamingTemplateScope) -> Unit {
    override fun invoke(shape: NamingShape, scope: NamingTemplateScope) {
        receiver.clearNamingTemplate(shape, scope)
    }
}
