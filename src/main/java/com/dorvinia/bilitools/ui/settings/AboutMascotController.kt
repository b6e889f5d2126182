/*
 * Turns gestures on the mascot into motion and speech bubbles. Taps build a combo that survives
 * gaps of up to one second, and fixed counts trigger eye reactions or queued performances. A long
 * press turns the screen on until release, and drags are rubber-banded before being snapped into
 * the mascot's drag offset. Speech, hop, screen and performance each keep their own job so a new
 * action cancels only its own kind, and a running performance blocks every gesture except taps.
 * Drags must arrive as start, moves, then release, and a session counter drops snaps still pending
 * from an earlier drag.
 */
package com.dorvinia.bilitools.ui.settings

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity
import com.dorvinia.bilitools.data.MascotEggCopy
import com.dorvinia.bilitools.ui.eggs.BiliTvMascotState
import com.dorvinia.bilitools.ui.eggs.MascotEyes
import com.dorvinia.bilitools.ui.haptics.AppHaptics
import kotlin.math.atanh
import kotlin.math.tanh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Local tap/speech choreography for the mascot egg on the About screen.
 * The motion state stays in [mascot]; this class only decides what
 * the mascot does in response to taps, long presses, and drags.
 */
internal class AboutMascotController(
    val mascot: BiliTvMascotState,
    private val scope: CoroutineScope,
    private val copy: MascotEggCopy?,
    private val haptics: AppHaptics,
    private val maxDragPx: Float,
    private val maxDragUpPx: Float,
) {
    /**
     * Compose state, so the bubble recomposes whenever it changes; null means no bubble is shown.
     */
    var speech: String? by mutableStateOf(null)
        private set

    private var pokeCount = 0
    private var lastPokeAt = 0L
    private var speechJob: Job? = null
    private var hopJob: Job? = null
    private var screenJob: Job? = null
    /**
     * Tail of the chain of performances; each new one waits for this job before running.
     */
    private var performance: Job? = null

    // Drag tracking: [rawDrag] is the drag offset before rubber-banding,
    // so the displayed position can be derived from it (and inverted back).
    private var rawDrag = Offset.Zero
    // Bumped on grab and release; suspend-side effects launched in an earlier
    // session compare themselves against this before touching `dragOffset`.
    private var dragSession = 0
    /**
     * Checks only the latest performance, which joins all earlier ones before finishing.
     */
    private val performing: Boolean get() = performance?.isActive == true

    fun onTap(now: Long = SystemClock.uptimeMillis()) {
        // Taps at 0, 800 and 1900 ms give counts 1, 2 and then 1 again, because the 1100 ms gap
        // exceeds COMBO_GAP_MILLIS.
        pokeCount = if (now - lastPokeAt <= COMBO_GAP_MILLIS) pokeCount + 1 else 1
        lastPokeAt = now
        haptics.tap()
        when (pokeCount) {
            SURPRISED_POKE -> react(MascotEyes.Surprised, SURPRISED_POKE)

            ANNOYED_POKE -> react(MascotEyes.Squint, ANNOYED_POKE)

            // Unlike react, this still runs during a performance, queued behind it by perform.
            SPIN_POKE -> perform {
                say(SPIN_POKE)
                mascot.hop(SPIN_HOP_HEIGHT, spin = true)
            }

            FAINT_POKE -> {
                // Reset the combo so the next tap starts over.
                pokeCount = 0
                perform {
                    haptics.reject()
                    say(FAINT_POKE, FAINT_SPEECH_MILLIS)
                    mascot.faint()
                }
            }

            else -> if (!performing) {
                // A fresh combo reopens the eyes, clearing a Surprised or Squint look left by the
                // previous combo.
                if (pokeCount == 1) mascot.eyes = MascotEyes.Open
                hop()
            }
        }
    }

    fun onLongPress() {
        if (performing) return
        haptics.longPress()
        // Stops a pending hide so the signal text stays until release schedules its own hide.
        speechJob?.cancel()
        speech = copy?.signal
        screenJob?.cancel()
        // The antenna wiggle is a child of screenJob, so cancelling screenJob stops it together
        // with turnOn.
        screenJob = scope.launch {
            launch { mascot.wiggleAntennas() }
            mascot.turnOn()
        }
    }

    fun onDragStart() {
        if (performing) return
        hopJob?.cancel()
        // Landing replaces any hop in flight so the drag starts from the ground.
        hopJob = scope.launch { mascot.land() }
        speechJob?.cancel()
        // Drag text shows only while the screen is headed off, so the long-press signal is not
        // replaced.
        if (mascot.screenPower.targetValue == 0f) speech = copy?.drag
        // Snaps launched during an earlier drag now see a different session and skip themselves.
        dragSession++
        rawDrag = rawOffset(mascot.dragOffset.value)
    }

    fun onDrag(delta: Offset, velocity: Velocity) {
        if (performing) return
        rawDrag += delta
        val displayed = displayedOffset(rawDrag)
        // Captured now and compared inside the coroutine, which may run after a release.
        val session = dragSession
        scope.launch {
            if (session != dragSession) return@launch
            mascot.dragOffset.snapTo(displayed)
            mascot.followDrag(Offset(velocity.x, velocity.y))
        }
    }

    fun onRelease(velocity: Velocity, dragged: Boolean, longPressed: Boolean) {
        if (performing) return
        // Keeps queued onDrag snaps from landing after the spring-back below starts.
        dragSession++
        if (dragged) {
            val shown = displayedOffset(rawDrag)
            val bx = shown.x / maxDragPx
            val by = shown.y / limitY(shown.y)
            // Momentum fades near the band edge: at half of maxDragPx, bx is 0.5 and x velocity is
            // scaled by 0.75.
            val momentum = Offset(velocity.x * (1f - bx * bx), velocity.y * (1f - by * by))
            scope.launch {
                mascot.dragOffset.snapTo(shown)
                mascot.springBack(momentum)
            }
        }
        // Reset so the next drag starts fresh; onDragStart rebuilds it from the shown offset.
        rawDrag = Offset.Zero
        if (longPressed) {
            screenJob?.cancel()
            screenJob = scope.launch { mascot.turnOff() }
        }
        if (dragged || longPressed) {
            hideSpeech(RELEASE_SPEECH_MILLIS)
        }
    }

    /**
     * Runs [block] after any earlier performance has finished, then restarts
     * the combo timer.
     */
    private fun perform(block: suspend () -> Unit) {
        // Read before performance is overwritten, so the new job waits on the old one.
        val previous = performance
        hopJob?.cancel()
        performance = scope.launch {
            previous?.join()
            block()
            // Restarting the timer after a long performance lets a tap within a second continue
            // the combo.
            lastPokeAt = SystemClock.uptimeMillis()
        }
    }

    private fun hop() {
        hopJob?.cancel()
        hopJob = scope.launch { mascot.hop() }
    }

    private fun react(eyes: MascotEyes, poke: Int) {
        if (performing) return
        mascot.eyes = eyes
        say(poke)
        hop()
    }

    private fun say(poke: Int, durationMillis: Long = SPEECH_MILLIS) {
        // With no copy, or no sentence for this count, nothing is said and the current bubble
        // stays.
        val sentence = copy?.pokes?.get(poke) ?: return
        speechJob?.cancel()
        speech = sentence
        hideSpeech(durationMillis)
    }

    private fun hideSpeech(after: Long) {
        speechJob?.cancel()
        speechJob = scope.launch {
            delay(after)
            speech = null
        }
    }

    /**
     * Upward drags (negative y) use the separate upward limit.
     */
    private fun limitY(y: Float) = if (y < 0f) maxDragUpPx else maxDragPx

    private fun displayedOffset(raw: Offset) = Offset(
        x = rubberBand(raw.x, maxDragPx),
        y = rubberBand(raw.y, limitY(raw.y)),
    )

    /** Inverse of [displayedOffset], used to resume a drag from the current position. */
    private fun rawOffset(displayed: Offset) = Offset(
        x = inverseRubberBand(displayed.x, maxDragPx),
        y = inverseRubberBand(displayed.y, limitY(displayed.y)),
    )

    /**
     * tanh saturates at limit: with limit 100, raw 100 shows as about 76 and raw 300 as about
     * 99.5.
     */
    private fun rubberBand(distance: Float, limit: Float) =
        limit * tanh(distance / limit)

    private fun inverseRubberBand(displayed: Float, limit: Float): Float {
        // Clamp so atanh stays finite near the band limit.
        val ratio = (displayed / limit).coerceIn(-MAX_BAND_RATIO, MAX_BAND_RATIO)
        // With the 0.99 clamp, the largest raw value is about 2.65 times limit.
        return limit * atanh(ratio)
    }

    private companion object {
        const val SPEECH_MILLIS = 2_200L
        const val FAINT_SPEECH_MILLIS = 3_400L
        const val RELEASE_SPEECH_MILLIS = 600L
        const val COMBO_GAP_MILLIS = 1_000L
        const val SURPRISED_POKE = 5
        const val ANNOYED_POKE = 8
        const val SPIN_POKE = 12
        /**
         * FAINT_POKE sets the count back to 0, so the next tap counts as 1.
         */
        const val FAINT_POKE = 15

        const val MAX_BAND_RATIO = 0.99f
        const val SPIN_HOP_HEIGHT = 1.45f
    }

}
