/*
 * The app-side twin of Compose's internal helper, which an app module cannot call.
 */
package androidx.compose.ui.internal

internal fun throwIllegalArgumentException(message: String): Nothing =
    throw IllegalArgumentException(message)
