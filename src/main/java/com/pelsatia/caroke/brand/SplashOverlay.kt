package com.pelsatia.caroke.brand

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

/**
 * Launch splash driven by a frame timeline. It never imposes a minimum dwell: the scene finishes on its
 * own (or after a skip) and then calls [onFinished]. Tapping anywhere requests a skip.
 */
@Composable
fun SplashOverlay(
    request: SplashRequest,
    skips: Int,
    onHomeProgress: (Float) -> Unit,
    onSkip: () -> Unit,
    onFinished: () -> Unit,
) {
    val tagText = stringResource(request.tagline.text)
    val context = LocalContext.current
    // Brand text is loaded once per request, not on every recomposition.
    val text = remember(request) {
        val glyphs = BrandText.load(context)
        SplashText(
            glyphs = glyphs,
            tag = glyphs.tag(request.tagline),
            slots = SplashTimeline.lyricSlots(request.tagline),
            emphasis = SplashTimeline.emphasis(request.tagline),
            timing = SplashTimeline.TEXT,
        )
    }
    val announce = stringResource(R.string.splash_a11y, tagText)
    val reduced = request.motion == MotionMode.Reduced
    val rate = (request.motion as? MotionMode.Full)?.speed ?: 1f

    // The A/V delay only applies when a sound is played; reduced motion uses a much shorter run.
    val clock = remember(request) {
        SplashClock(
            avDelayMs = if (request.sound != null) request.avDelayMs else 0L,
            speed = rate,
            skipTo = if (reduced) 900f else 6500f,
        )
    }

    // These are keyed on request, so a new request restarts from zero instead of carrying over the
    // old scene's state.
    var t by remember(request) { mutableFloatStateOf(0f) }
    var beat by remember(request) { mutableFloatStateOf(0f) }
    var elapsed by remember(request) { mutableFloatStateOf(0f) }
    val end = request.motion.durationMs.toFloat()

    LaunchedEffect(request) {
        // Start the sound only if it finishes loading within the grace period, then drive the timeline
        // from frame time.
        val live = request.sound
        // A sound that is not loaded within 1200 ms is never played; the scene then runs silent.
        if (live != null && live.awaitLoaded(1200L)) live.play()
        val t0 = withFrameNanos { it }
        while (true) {
            // Elapsed time counts from the first frame after the sound wait, so up to 1200 ms of
            // loading never eats into the timeline.
            elapsed = (withFrameNanos { it } - t0) / 1_000_000f
            val timeline = clock.timeline(elapsed)
            // Reduced motion uses the clock time directly and keeps the beat at zero.
            t = if (reduced) timeline else SplashTimeline.scene(timeline)
            beat = if (reduced) 0f else SplashTimeline.holdBeat(timeline)
            onHomeProgress(
                if (reduced) {
                    Ease.progress(t, 900f, 1_200f)
                } else {
                    Ease.outCubic(Ease.progress(t, 3_100f, 3_550f))
                },
            )
            // The loop ends on clock time, not raw elapsed time, so a skip that moves the clock
            // ahead ends the scene on a later frame.
            if (timeline >= end) break
        }
        onFinished()
    }

    // Each new skip jumps the clock ahead from the current elapsed time and stops the sound.
    LaunchedEffect(skips) {
        // Zero means no skip yet; without this guard the first composition would skip at once.
        if (skips != 0) {
            clock.skip(elapsed)
            request.sound?.stop()
        }
    }

    val density = LocalDensity.current

    // Text geometry is laid out from the available size; the canvas draws the scene.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { onSkip() } }
            .semantics {
                contentDescription = announce
                // Polite lets screen readers read the tagline without cutting off current speech.
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val box = with(density) {
            SplashLayout.Box(
                x = 16.dp.toPx(),
                y = 16.dp.toPx(),
                s = 40.dp.toPx(),
            )
        }
        val layout = remember(width, height, text) {
            SplashLayout.compute(width, height, text.glyphs, text.tag, box)
        }

        Canvas(Modifier.fillMaxSize()) {
            drawSplash(t, layout, text, reduced, beat)
        }
    }
}
