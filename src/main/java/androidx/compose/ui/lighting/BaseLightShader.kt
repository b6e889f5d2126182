/*
 * Caches the last lights, material, geometry spec, layout direction, size and density, and passes
 * to the abstract upload hooks only what has changed. Lights are flattened into fixed-size arrays
 * sized from maxLightsAllowed, which are reused on every update: each Light fills its own slot,
 * and the whole set goes to uploadLights. The material goes straight to uploadMaterial, and the
 * geometry is built from the spec and then uploaded. A subclass must call initialize once its
 * native shader exists, and each later update compares its arguments against the cache. A change
 * in density forces both a light repack and a geometry rebuild.
 */
package androidx.compose.ui.lighting

import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.internal.throwIllegalArgumentException
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A base shader that packs the light information as uniforms, uploads the material information as
 * well as the geometry, and encapsulates all that into a single shader which can be directly used
 * as a paint shader.
 */
public abstract class BaseLightShader(
    lights: List<Light>,
    currentMaterial: SurfaceMaterial,
    currentGeometrySpec: SurfaceGeometrySpec,
    density: Density,
    currentLayoutDirection: LayoutDirection,
    currentSize: Size,
) : LightShader {
    /**
     * This list holds its own copy of the elements, so later changes to the caller's list do not
     * affect the comparison in update.
     */
    private val currentLights: MutableList<Light> = mutableListOf()

    private var currentMaterial: SurfaceMaterial

    private var currentGeometrySpec: SurfaceGeometrySpec

    private var currentLayoutDirection: LayoutDirection

    private var currentSize: Size

    /**
     * This is a snapshot taken at construction and whenever the density changes; update compares
     * only density, not fontScale.
     */
    private var currentDensity: Density

    /**
     * All light arrays have room for maxLightsAllowed lights. With N lights allowed, the colors
     * array holds 4N floats, positions and directions hold 3N each, and the remaining arrays hold
     * N.
     */
    private val lightTypes: IntArray

    private val lightColors: FloatArray

    private val lightPositions: FloatArray

    private val lightDirections: FloatArray

    private val lightFalloffRadii: FloatArray

    private val lightCutoffCosines: FloatArray

    private val lightIntensities: FloatArray

    /**
     * This scratch array is reused each time a subclass packs material colors, so no new array is
     * allocated per upload.
     */
    protected val materialColor = FloatArray(4)

    /**
     * Internal accessor for the native shader equivalent. On Android, [RuntimeShader] can be
     * directly used as is.
     */
    protected abstract fun getNativeShader(): Shader

    /** Encapsulate the upload of lighting properties to the shader. */
    protected abstract fun uploadLights(
        lightCount: Int,
        lightTypes: IntArray,
        lightColors: FloatArray,
        lightPositions: FloatArray,
        lightDirections: FloatArray,
        lightFalloffRadii: FloatArray,
        lightCutoffCosines: FloatArray,
        lightIntensities: FloatArray,
    )

    /** Encapsulate the upload of material properties to the shader. */
    protected abstract fun uploadMaterial(material: SurfaceMaterial)

    /** Encapsulate the upload of details that require normal and geometry to the shader. */
    protected abstract fun uploadGeometry(geometry: SurfaceGeometry)

    /**
     * This runs before any subclass property is initialized, so uploads cannot happen here, and
     * subclasses call initialize themselves instead.
     */
    init {
        this.currentLights.addAll(lights)
        this.currentMaterial = currentMaterial
        this.currentGeometrySpec = currentGeometrySpec
        this.currentLayoutDirection = currentLayoutDirection
        this.currentSize = currentSize
        this.currentDensity = Density(density.density, density.fontScale)
        lightTypes = IntArray(LightShader.maxLightsAllowed)
        lightColors = FloatArray(LightShader.maxLightsAllowed * 4)
        lightPositions = FloatArray(LightShader.maxLightsAllowed * 3)
        lightDirections = FloatArray(LightShader.maxLightsAllowed * 3)
        lightFalloffRadii = FloatArray(LightShader.maxLightsAllowed)
        lightCutoffCosines = FloatArray(LightShader.maxLightsAllowed)
        lightIntensities = FloatArray(LightShader.maxLightsAllowed)
    }

    /**
     * Uploads lights, then material, then geometry built from the cached size, layout direction
     * and density, giving the shader a complete first state.
     */
    protected fun initialize() {
        packAndUploadLights(currentLights)
        uploadMaterial(currentMaterial)
        uploadGeometry(
            currentGeometrySpec.createGeometry(
                size = currentSize,
                layoutDirection = currentLayoutDirection,
                density = currentDensity,
            )
        )
    }

    /** Attaches the native shader to the [paint]. */
    override fun applyTo(paint: Paint) {
        paint.shader = getNativeShader()
    }

    /**
     * Updates the properties of the current [LightShader]. Lights and material are only uploaded
     * again when they change. If the [density], the [SurfaceGeometrySpec], the layout direction or
     * the size change, then the surface geometry is recreated and uploaded.
     */
    override fun update(
        lights: List<Light>,
        surfaceMaterial: SurfaceMaterial,
        surfaceGeometrySpec: SurfaceGeometrySpec,
        density: Density,
        layoutDirection: LayoutDirection,
        size: Size,
    ) {
        // packUniforms receives the density, so the packed values may differ even when the light
        // list is equal, which is why any density change repacks.
        val densityChanged = currentDensity.density != density.density
        if (densityChanged) {
            // If density has been updated, then we need to regenerate the uniform data
            currentDensity = Density(density.density, density.fontScale)
            // currentDensity is assigned before packing because packAndUploadLights reads it. The
            // cached list is replaced only after packing, so if packing throws for too many
            // lights, the old list stays cached.
            packAndUploadLights(lights)
            currentLights.clear()
            currentLights.addAll(lights)
        } else {
            // List equality compares elements in order using Light.equals, so reordering the same
            // lights also triggers a repack.
            if (currentLights != lights) {
                packAndUploadLights(lights)
                currentLights.clear()
                currentLights.addAll(lights)
            }
        }

        if (currentMaterial != surfaceMaterial) {
            currentMaterial = surfaceMaterial
            uploadMaterial(surfaceMaterial)
        }

        // Then, either a density change or geometry spec has changed that will involve the regeneration of the
        // surface geometry which would involve looking up the normal shader and thickness.
        if (
            !densityChanged &&
                currentGeometrySpec == surfaceGeometrySpec &&
                currentLayoutDirection == layoutDirection &&
                currentSize == size
        ) {
            // The surface geometry hasn't changed, no need to update it
            return
        }

        // The geometry is built before the cached fields change, so if createGeometry throws, the
        // cache still describes the last uploaded geometry and the next update tries again.
        val geometry =
            surfaceGeometrySpec.createGeometry(
                size = size,
                layoutDirection = layoutDirection,
                density = currentDensity,
            )
        currentGeometrySpec = surfaceGeometrySpec
        currentLayoutDirection = layoutDirection
        currentSize = size
        uploadGeometry(geometry)
    }

    /**
     * The size check runs before any array is touched, so rejected input leaves both the packed
     * arrays and the uploaded uniforms as they were.
     */
    private fun packAndUploadLights(lights: List<Light>) {
        if (lights.size > LightShader.maxLightsAllowed) {
            throwIllegalArgumentException(
                "At most ${LightShader.maxLightsAllowed} lights are supported, " +
                    "but ${lights.size} were provided"
            )
        }

        // Reset the light info list and refill it with light uniforms.
        lightTypes.fill(0)
        // Clearing every slot means a light that was removed leaves no stale values behind. For
        // example, going from three lights to one zeroes slots 1 and 2.
        lightColors.fill(0.0f)
        lightPositions.fill(0.0f)
        lightDirections.fill(0.0f)
        lightFalloffRadii.fill(0.0f)
        lightCutoffCosines.fill(0.0f)
        lightIntensities.fill(0.0f)

        val density = currentDensity
        // Each light receives its index and writes only its own slot in the shared arrays.
        for (i in 0 until lights.size) {
            with(lights[i]) {
                density.packUniforms(
                i,
                lightTypes,
                lightColors,
                lightPositions,
                lightDirections,
                lightFalloffRadii,
                lightCutoffCosines,
                lightIntensities,
            )
            }
        }

        // The count passed here is what the program uses to decide how many slots to read.
        uploadLights(
            lights.size,
            lightTypes,
            lightColors,
            lightPositions,
            lightDirections,
            lightFalloffRadii,
            lightCutoffCosines,
            lightIntensities,
        )
    }
}
