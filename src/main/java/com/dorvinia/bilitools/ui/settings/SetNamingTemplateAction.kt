/*
 * A three-argument function object that passes the shape, scope and template string unchanged, in
 * that same order, to setNamingTemplate on the held SettingsViewModel.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope

internal class SetNamingTemplateAction(
    private val receiver: SettingsViewModel,
) : (NamingShape, NamingTemplateScope, String) -> Unit {
    override fun invoke(shape: NamingShape, scope: NamingTemplateScope, template: String) {
        receiver.setNamingTemplate(shape, scope, template)
    }
}
