package androidx.compose.ui.lighting

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.lighting.samples.LitCardSample
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LightingTest {
    @get:Rule
    val compose = createComposeRule()

    /** A light whose position is its only data, to watch it being resolved. */
    private class PlacedLight(override val position: LightPosition) : Light() {
        override val color = Color.White
        override val intensity = 1f
        override fun copy(position: LightPosition): Light = PlacedLight(position)
        override fun Density.packUniforms(
            index: Int, lightTypes: IntArray, lightColors: FloatArray, lightPositions: FloatArray,
            lightDirections: FloatArray, lightFalloffRadii: FloatArray,
            lightCutoffCosines: FloatArray, lightIntensities: FloatArray,
        ) = Unit
    }

    @Test
    fun specsRejectBadSizesAndUnsupportedShapes() {
        val shape = RoundedCornerShape(8.dp)
        assertThrows(IllegalArgumentException::class.java) { SurfaceGeometrySpec.flat(shape, Dp.Unspecified) }
        assertThrows(IllegalArgumentException::class.java) { SurfaceGeometrySpec.convex(shape, 2.dp, (-1).dp) }
        assertThrows(IllegalArgumentException::class.java) {
            SurfaceGeometrySpec.concave(CutCornerShape(8.dp), 2.dp, 4.dp)
                .createGeometry(Size(100f, 50f), LayoutDirection.Ltr, Density(1f))
        }
        // The bevel is clamped to half the shorter side.
        val geometry = SurfaceGeometrySpec.convex(shape, 2.dp, 40.dp)
            .createGeometry(Size(100f, 50f), LayoutDirection.Ltr, Density(2f)) as ConvexSurfaceGeometry
        assertEquals(25f, geometry.bevelWidth)
        assertEquals(4f, geometry.thickness)
    }

    @Test
    fun directionalLightPacksItsSlot() {
        val light = DirectionalLight.fromAngles(Color.Red, planeAngleDegrees = 90f, elevationDegrees = 0f, intensity = 0.5f)
        val types = IntArray(3) { -1 }
        val colors = FloatArray(12)
        val directions = FloatArray(9)
        val intensities = FloatArray(3)
        with(light) {
            Density(1f).packUniforms(1, types, colors, FloatArray(9), directions, FloatArray(3), FloatArray(3), intensities)
        }
        assertEquals(listOf(-1, 0, -1), types.toList())
        assertTrue(abs(directions[3]) < 1e-6f && abs(directions[4] - 1f) < 1e-6f && abs(directions[5]) < 1e-6f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f), colors.sliceArray(4..7), 1e-6f)
        assertEquals(0.5f, intensities[1])
    }

    @Test
    fun anchoredAndGlobalLightsMoveIntoLocalSpace() {
        val anchor = LightAnchorState()
        var consumer: LayoutCoordinates? = null
        compose.setContent {
            Box {
                Box(Modifier.offset(10.dp, 20.dp).size(10.dp).lightAnchor(anchor))
                Box(Modifier.offset(50.dp, 50.dp).size(10.dp).onGloballyPositioned { consumer = it })
            }
        }
        compose.waitForIdle()
        val density = Density(compose.density.density)
        val anchored = with(PlacedLight(LightPosition.Anchored(anchor, DpOffset(5.dp, 5.dp)))) {
            density.inLocalSpace(consumer!!)
        }
        assertEquals(LightPosition.Local(DpOffset((-35).dp, (-25).dp)), anchored.position)
        val global = with(PlacedLight(LightPosition.Global(DpOffset(0.dp, 0.dp)))) { density.inLocalSpace(consumer!!) }
        assertEquals(LightPosition.Local(DpOffset((-50).dp, (-50).dp)), global.position)
        val detached = with(PlacedLight(LightPosition.Anchored(LightAnchorState(), DpOffset.Zero))) {
            density.inLocalSpace(consumer!!)
        }
        assertEquals(LightPosition.Local(DpOffset.Unspecified), detached.position)
    }

    @Test
    fun exampleCardIsLit() {
        compose.setContent { LitCardSample(Modifier.testTag("card")) }
        val bitmap: Bitmap = compose.onNodeWithTag("card").captureToImage().asAndroidBitmap()
        val base = 0xFF3949AB.toInt()
        // The light comes from the top left, so that bevel is brighter than the opposite one.
        val litSide = bitmap.getPixel(bitmap.width / 2, 6)
        val farSide = bitmap.getPixel(bitmap.width / 2, bitmap.height - 7)
        assertNotEquals(base, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        assertTrue(luma(litSide) > luma(farSide))
    }

    private fun luma(color: Int): Int =
        ((color shr 16) and 0xFF) * 3 + ((color shr 8) and 0xFF) * 6 + (color and 0xFF)
}
