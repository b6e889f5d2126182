/*
 * Marks the lighting APIs whose shape may still change.
 */
package androidx.compose.ui.lighting

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalLightingApi
