/*
 * Lets the ViewModel's parse be passed wherever a (String) -> Unit callback is expected.
 */
package com.dorvinia.bilitools.ui.parse

// Forwards a parse request to the ViewModel.
internal class ParseRequestForwarder(
    private val viewModel: ParseViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.parse(text)
    }
}
