package androidx.compose.ui.lighting

/** Marks the lighting APIs whose shape may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalLightingApi
