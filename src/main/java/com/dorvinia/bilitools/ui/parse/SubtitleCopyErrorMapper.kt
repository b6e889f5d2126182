/*
 * Exposes the view model's mapError as a plain function for subtitle copy failures.
 */
package com.dorvinia.bilitools.ui.parse

internal class SubtitleCopyErrorMapper(
    private val viewModel: ParseViewModel,
) : (Throwable) -> String {
    override fun invoke(error: Throwable): String = viewModel.mapError(error)
}
