/*
 * Drives a cartoon TV mascot by animating a set of Compose Animatable values and two
 * snapshot-state flags that a drawing layer reads. The public suspend routines (hop, land, faint,
 * blink, glance, the screen power and loop, drag follow and spring-back, and the idle loop) each
 * move a few of these values over a fixed timing. Routines that move several values at once start
 * them in a child coroutineScope and return only when all of them finish. Antenna kicks are
 * launched on the injected effectScope, so they overlap the routine that triggered them rather
 * than holding it up.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.dorvinia.bilitools.ui.BiliTvLaunchMotion
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Animation state of the TV mascot: pose, antennas, eyes and screen.
 */
class BiliTvMascotState internal constructor(private val effectScope: CoroutineScope) {
    /**
     * Vertical offset in lift units. A hop drives it to -height and the crouch to +SQUASH_LIFT, so
     * up is negative.
     */
    internal val lift = Animatable(0f)
    internal val scaleX = Animatable(1f)
    internal val scaleY = Animatable(1f)
    internal val tilt = Animatable(0f)
    /**
     * 0 is upright and 1 is fully keeled over. Only faint moves it.
     */
    internal val fallen = Animatable(0f)
    /**
     * Current drag displacement. springBack returns it to zero.
     */
    internal val dragOffset = Animatable(Offset.Zero, Offset.VectorConverter)
    /**
     * Rests at 0. Kicks ring around that rest value, and followDrag snaps it anywhere within ±28.
     */
    internal val antennaSwing = Animatable(0f)
    internal val eyeOpenness = Animatable(1f)

    /** Where the pupils look; zero is straight ahead. */
    internal val gaze = Animatable(Offset.Zero, Offset.VectorConverter)

    /** Screen power, from off (0) to on (1). */
    internal val screenPower = Animatable(0f)

    /** Progress through one pass of the screen loop, from 0 to 1. */
    internal val screenPhase = Animatable(0f)

    /**
     * Normally Open. faint switches it to Dizzy while the mascot lies down.
     */
    var eyes: MascotEyes by mutableStateOf(MascotEyes.Open)

    /** Whether the mascot is shown upside down. */
    var upsideDown: Boolean by mutableStateOf(false)

    /**
     * Plays a full hop: crouch, jump to [height] (with a full turn when [spin]
     * is set) and settle back to rest.
     */
    suspend fun hop(height: Float = DEFAULT_HOP_HEIGHT, spin: Boolean = false) {
        // Anticipation: crouch and wind up, everything opposing the jump.
        kickAntennas(-220f)
        // The crouch takes 120 ms: 6% wider, 8% shorter, slightly lowered and tilted -2.
        animatePose(SQUASH_LIFT, 1.06f, 0.92f, -2f, 120, standardEasing)

        // One full spin: start a turn back so the launch tilts through it.
        if (spin) {
            // A tilt 360 apart looks identical, so the jump is invisible. From -2 this becomes
            // -362, and the launch then turns through 366 to reach 4.
            tilt.snapTo(tilt.value - 360f)
        }

        // Launch: stretch out to full height; a spin takes twice as long.
        animatePose(-height, 0.96f, 1.07f, 4f, if (spin) 520 else 260, emphasizedEasing)
        // Fires as the launch tween ends, at the top of the hop. It is not awaited, so the
        // touchdown starts at once.
        kickAntennas(360f)

        // Touchdown: settle back to rest.
        animatePose(0f, 1f, 1f, 0f, 260, settleEasing)
    }

    /** Springs pose and tilt back to rest. */
    suspend fun land() {
        // Waits for all four springs, so land returns only once the whole pose is at rest.
        coroutineScope {
            val settle = spring<Float>(dampingRatio = 0.6f, stiffness = 1500f)
            launch { lift.animateTo(0f, settle) }
            launch { scaleX.animateTo(1f, settle) }
            launch { scaleY.animateTo(1f, settle) }
            // Tilt runs on the scope's own coroutine while the other three run as children.
            tilt.animateTo(0f, settle)
        }
    }

    /**
     * Lands, then keels over with dizzy eyes, lies there for [lieMillis] and
     * rolls back up with the eyes open again.
     */
    suspend fun faint(lieMillis: Long = 2600L) {
        // Settles the pose first so the fall always starts from rest.
        land()
        eyes = MascotEyes.Dizzy
        kickAntennas(420f)
        // Damping 0.5 lets it overshoot and wobble before lying still.
        fallen.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 240f, visibilityThreshold = 0.002f))
        delay(lieMillis)
        kickAntennas(-320f)
        fallen.animateTo(0f, spring(dampingRatio = 0.4f, stiffness = 300f, visibilityThreshold = 0.002f))
        eyes = MascotEyes.Open
    }

    /** Blinks with an asymmetric curve: a quick shut, a gentle reopen. */
    suspend fun blink() {
        // Shuts to 0.08 rather than 0 in 70 ms, then reopens in 120 ms, for 190 ms per blink.
        eyeOpenness.animateTo(0.08f, tween(durationMillis = 70, easing = LinearEasing))
        eyeOpenness.animateTo(1f, tween(durationMillis = 120, easing = FastOutSlowInEasing))
    }

    /**
     * Twitches the antennas with a springy damped swing. The signed [strength]
     * is the starting velocity and picks the direction; the antennas then ring
     * out to rest.
     */
    suspend fun wiggleAntennas(strength: Float = 260f) {
        // Starts from the current swing with the given velocity and springs to 0. A new call on
        // the same Animatable cancels a swing still in progress, so overlapping kicks replace each
        // other.
        antennaSwing.animateTo(
            targetValue = 0f,
            animationSpec = antennaSpring,
            initialVelocity = strength,
        )
    }

    /** Fires and forgets an antenna wiggle on the effect scope. */
    fun kickAntennas(strength: Float) {
        // Returns immediately. The wiggle lives as long as effectScope.
        effectScope.launch { wiggleAntennas(strength) }
    }

    /**
     * Glances toward a direction and looks straight ahead again:
     * quick to look, slow to let go.
     */
    suspend fun glance(direction: Offset) {
        // The medium-low spring makes the look quick, and the low spring on the way back makes the
        // release slow.
        gaze.animateTo(direction, spring(stiffness = Spring.StiffnessMediumLow))
        delay(700)
        gaze.animateTo(Offset.Zero, spring(stiffness = Spring.StiffnessLow))
    }

    /** Powers the screen on. */
    suspend fun turnOn() {
        screenPower.animateTo(1f, tween(POWER_DURATION_MILLIS, easing = LinearEasing))
    }

    /** Powers the screen off. */
    suspend fun turnOff() {
        screenPower.animateTo(0f, tween(POWER_DURATION_MILLIS, easing = LinearEasing))
    }

    /** Runs the screen phase from 0 to 1 over and over until cancelled. */
    suspend fun animateScreenLoop() {
        // Always restarts from 0, whatever phase was left by an earlier, cancelled loop.
        screenPhase.snapTo(0f)
        while (true) {
            // Each pass lasts 1,400 ms. The loop only ends by cancellation.
            screenPhase.animateTo(1f, tween(SCREEN_LOOP_MILLIS, easing = LinearEasing))
            screenPhase.snapTo(0f)
        }
    }

    /** Settles back to rest the moment the grabbing pointer lets go. */
    suspend fun springBack(velocity: Offset) {
        // A horizontal fling kicks the antennas the other way, and the gaze returns home.
        kickAntennas((-velocity.x / 6f).coerceIn(-600f, 600f))
        // The kick above maps a fling of x=1200 to -200, and x=6000 clamps to -600. The gaze
        // return is launched too, so it runs alongside the drag spring.
        effectScope.launch { gaze.animateTo(Offset.Zero, spring(stiffness = Spring.StiffnessLow)) }
        // Suspends until the offset has sprung back to zero, carrying the release velocity in.
        dragOffset.animateTo(
            targetValue = Offset.Zero,
            animationSpec = spring(dampingRatio = 0.45f, stiffness = 400f),
            initialVelocity = velocity,
        )
    }

    /**
     * Follows a drag: the gaze points along the drag velocity, further the
     * faster it goes, and the antennas trail behind it.
     */
    internal suspend fun followDrag(velocity: Offset) = coroutineScope {
        launch {
            // The floor of 1 keeps the division below finite. At zero velocity the gaze becomes
            // zero.
            val speed = velocity.getDistance().coerceAtLeast(1f)
            // A speed of 900 gives 0.5, so the gaze length is 0.14. Any speed of 1800 or more
            // reaches the cap of 0.28.
            val engage = (speed / 1800f).coerceAtMost(1f)
            gaze.snapTo(
                Offset(velocity.x / speed, velocity.y / speed) * (0.28f * engage),
            )
        }
        // velocity.x = 900 gives -10. At 3000 the value would be -33.3, which clamps to -28.
        antennaSwing.snapTo((-velocity.x / 90f).coerceIn(-28f, 28f))
    }

    /**
     * Blinks at irregular intervals, and now and then twitches the antennas or
     * glances aside. Runs until the caller's scope cancels it.
     */
    suspend fun idleLoop(random: Random = Random.Default) {
        // Waits 2400 to 5199 ms, since the upper bound is exclusive.
        delay(random.nextLong(2400, 5200))
        while (true) {
            // Out of ten draws, 0 and 1 wiggle (20%), 2 glances (10%), 3 double-blinks (10%) and
            // the rest blink once (60%).
            when (random.nextInt(10)) {
                0, 1 -> wiggleAntennas(if (random.nextBoolean()) 200f else -200f)
                2 -> glance(Offset(if (random.nextBoolean()) 0.22f else -0.22f, 0f))
                3 -> {
                    blink()
                    delay(140)
                    blink()
                }
                else -> blink()
            }
            delay(random.nextLong(2400, 5200))
        }
    }

    /**
     * All four values share one tween, so they start and finish together. The call returns when
     * the last one ends.
     */
    private suspend fun animatePose(
        targetLift: Float,
        targetScaleX: Float,
        targetScaleY: Float,
        targetTilt: Float,
        durationMillis: Int,
        easing: Easing,
    ) {
        coroutineScope {
            val motion = tween<Float>(durationMillis = durationMillis, easing = easing)
            launch { lift.animateTo(targetLift, motion) }
            launch { scaleX.animateTo(targetScaleX, motion) }
            launch { scaleY.animateTo(targetScaleY, motion) }
            tilt.animateTo(targetTilt, motion)
        }
    }

    companion object {
        /** Default hop height, in lift units. */
        const val DEFAULT_HOP_HEIGHT = 1.2f
        /** How long the screen takes to power on or off. */
        private const val POWER_DURATION_MILLIS = 420
        /** Length of one pass of the screen loop. */
        private const val SCREEN_LOOP_MILLIS = 1_400
        /** Lift during the crouch before a hop. */
        private const val SQUASH_LIFT = 0.12f
        /** Loosely damped, so the antennas ring before settling. */
        private val antennaSpring: SpringSpec<Float> = spring(dampingRatio = 0.22f, stiffness = 280f)

        /**
         * Curves for the hop beats: the crouch, the launch, and the touchdown
         * that settles with [BiliTvLaunchMotion.settleOvershoot].
         */
        private val standardEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
        /**
         * A first control-point y of 1 makes the launch rise fast and ease into its peak.
         */
        private val emphasizedEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
        /**
         * Wraps the function reference as an Easing, so the touchdown curve follows
         * BiliTvLaunchMotion.settleOvershoot.
         */
        private val settleEasing = Easing(BiliTvLaunchMotion::settleOvershoot)
    }
}
