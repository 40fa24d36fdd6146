package com.pelsatia.caroke.ui

import android.content.Context
import android.content.res.Configuration
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LayoutSettings
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Resets the Android UI scale to a comfortable, consistent value —
 * **without cropping the content**.
 *
 * Changing `densityDpi` alone resizes every `dp`, but it also **changes the
 * available width/height in dp** (`configuration.screenWidthDp` /
 * `screenHeightDp`, what `BoxWithConstraints` reads), so anything laid out
 * against those figures would no longer match the screen.
 *
 * The fix that doesn't crop: compute the *new* density, but **keep the dp
 * dimensions consistent** with it by rescaling them:
 *
 * ```
 *   dpi'   = densityDpi × factor
 *   swDp'  = screenWidthDp  × dpi / dpi'  (same physical width)
 *   shDp'  = screenHeightDp × dpi / dpi'
 * ```
 *
 * Because `swDp' × dpi' = swDp × dpi` (and likewise height), the screen keeps
 * its pixel size; layouts sized as fractions of the available dp width/height
 * keep their proportions, while `sp` text follows the new `densityDpi'`.
 */
object UiScale {

    /** The display actually in use right now, captured by [wrap]. */
    internal data class Applied(
        val raw: ScreenInfo,
        /** The densityDpi the system gave us (before [wrap] changed it). */
        val rawDensityDpi: Int,
        /** The densityDpi [wrap] actually applied. */
        val densityDpi: Int,
        /** Whether this is a TV device — decides which scaling [wrap] applied. */
        val tv: Boolean = false,
    )

    /** The last monitor [wrap] resolved (null until the first attached context). */
    @Volatile
    internal var applied: Applied? = null
        private set

    /** Target dp height for the 車機 scaling (see [factor]). */
    const val CAR_TARGET_HEIGHT_DP = 480

    /** Target dp height for the 電視 scaling (see [tvFactor]). */
    const val TV_TARGET_HEIGHT_DP = 540

    /** Dp height above which AUTO no longer classifies a panel as 車機. */
    const val CAR_MAX_RAW_HEIGHT_DP = 800

    /** Minimum dp width for AUTO to classify a panel as 車機. */
    const val WIDE_MIN_DP = 600

    /** Minimum width/height ratio for AUTO to classify a panel as 車機. */
    const val CAR_MIN_ASPECT = 2f

    /** Lowest factor the AUTO 車機 scaling goes down to. */
    const val CAR_MIN_FACTOR = 0.6f

    /**
     * Clamps tvFactor. A 300 dp tall panel gives 300/540 ≈ 0.56, raised to 0.66; a 2160 dp one
     * gives 4.0, cut to 3.0.
     */
    private const val TV_MIN_FACTOR = 0.66f
    private const val TV_MAX_FACTOR = 3.0f

    /**
     * Whether [choice] resolves to the 車機 layout at the measured metrics.
     *
     * - [LayoutChoice.CAR]: `widthDp / factor >= 1100`, only once real
     *   metrics have arrived (`heightDp > 0`).
     * - [LayoutChoice.AUTO]: `widthDp >= WIDE_MIN_DP`, a height in
     *   `1..CAR_MAX_RAW_HEIGHT_DP` and an aspect of at least [CAR_MIN_ASPECT].
     * - [LayoutChoice.TV], [LayoutChoice.CLASSIC]: never.
     */
    fun isCar(choice: LayoutChoice, widthDp: Int, heightDp: Int): Boolean = when (choice) {
        // heightDp > 0 skips the check until real metrics arrive. Example: 1920×720 dp gives
        // factor 1.5, and 1920/1.5 = 1280 ≥ 1100, so this is 車機.
        LayoutChoice.CAR -> heightDp > 0 && widthDp / factor(heightDp) >= 1100
        LayoutChoice.TV, LayoutChoice.CLASSIC -> false
        // The range starts at 1, so the aspect division never divides by zero. Example: 1280×480
        // dp has aspect ≈ 2.67 and is 車機; 1280×720 (≈ 1.78) is not.
        LayoutChoice.AUTO ->
            widthDp >= WIDE_MIN_DP && heightDp in 1..CAR_MAX_RAW_HEIGHT_DP &&
                widthDp.toFloat() / heightDp >= CAR_MIN_ASPECT
    }

    /**
     * Whether [choice] resolves to the **電視** layout — the TV analogue of
     * [isCar]. [tv] is the real UI-mode signal (`UI_MODE_TYPE_TELEVISION`).
     *
     * [LayoutChoice.TV] forces TV; [LayoutChoice.CLASSIC] forces the
     * phone/tablet path; AUTO and CAR defer to the real signal.
     */
    fun isTv(choice: LayoutChoice, tv: Boolean): Boolean = when (choice) {
        // densityDpi tests isCar first, so a CAR or AUTO choice that resolves to 車機 wins over this
        // TV signal.
        LayoutChoice.CAR, LayoutChoice.AUTO -> tv
        LayoutChoice.TV -> true
        LayoutChoice.CLASSIC -> false
    }

    /**
     * The densityDpi to apply for [choice] given the metrics the system
     * reported. Returns [densityDpi] unchanged when the metrics are not yet
     * known or neither the 車機 nor the 電視 scaling applies.
     */
    fun densityDpi(
        choice: LayoutChoice,
        widthDp: Int,
        heightDp: Int,
        densityDpi: Int,
        tv: Boolean = false,
    ): Int {
        // Unknown metrics (0) leave the density alone instead of scaling from a zero height.
        if (heightDp <= 0) return densityDpi
        return when {
            isCar(choice, widthDp, heightDp) -> {
                // AUTO also limits the factor by the usable width (width/1100);
                // CAR uses the height-only factor.
                val carFactor = if (choice == LayoutChoice.AUTO) {
                    // Unlike factor, this can shrink the density. For 1280×600 dp it is min(1.25,
                    // 1.16) = 1.16, so 160 dpi becomes 186. For 600×300 dp it is min(1, 0.55),
                    // raised to 0.6.
                    autoCarFactor(widthDp, heightDp)
                } else {
                    // Always ≥ 1, so the forced 車機 layout only enlarges.
                    factor(heightDp)
                }
                (densityDpi * carFactor).roundToInt()
            }
            // Example: heightDp 1080 gives factor 2.0, so 160 dpi becomes 320.
            isTv(choice, tv) -> {
                // Scale toward the TV_TARGET_HEIGHT_DP canvas, clamped to
                // TV_MIN_FACTOR..TV_MAX_FACTOR.
                val tvFactor = tvFactor(heightDp)
                (densityDpi * tvFactor).roundToInt()
            }
            else -> densityDpi
        }
    }

    /**
     * The enlarge factor for [heightDp] relative to [CAR_TARGET_HEIGHT_DP].
     * Never shrinks below the untouched density.
     */
    private fun factor(heightDp: Int): Float =
        max(1f, heightDp / CAR_TARGET_HEIGHT_DP.toFloat())

    /**
     * [factor], limited by the usable width (`widthDp / 1100`) and floored
     * at [CAR_MIN_FACTOR].
     */
    private fun autoCarFactor(widthDp: Int, heightDp: Int): Float =
        min(factor(heightDp), widthDp / 1100f)
            .coerceAtLeast(CAR_MIN_FACTOR)

    /**
     * The scaling factor for a 電視 panel of [heightDp] toward the
     * [TV_TARGET_HEIGHT_DP] canvas, clamped to [TV_MIN_FACTOR]..[TV_MAX_FACTOR].
     */
    private fun tvFactor(heightDp: Int): Float =
        (heightDp / TV_TARGET_HEIGHT_DP.toFloat()).coerceIn(TV_MIN_FACTOR, TV_MAX_FACTOR)

    /** Rescales a dp value by [fromDpi]/[toDpi] so its on-screen size is preserved. */
    fun rescaleDp(dp: Int, fromDpi: Int, toDpi: Int): Int =
        if (fromDpi == toDpi || toDpi <= 0) dp else (dp * fromDpi) / toDpi

    /**
     * The human-readable factor ("×1.00"): the applied density over the
     * unscaled one. Exactly "×1.00" whenever scaling is suppressed.
     */
    fun factorText(fromDpi: Int, toDpi: Int): String =
        "×" + String.format(Locale.ROOT, "%.2f", if (fromDpi > 0) toDpi / fromDpi.toFloat() else 1f)

    /**
     * Returns a context carrying the new densityDpi (and the matching
     * rescaled dp widths), or [base] unchanged when scaling is suppressed.
     * Also records the *raw* monitor it started from (see [applied]).
     */
    fun wrap(base: Context): Context {
        val config = base.resources.configuration
        val metrics = base.resources.displayMetrics
        val rawDpi = config.densityDpi
        // Stored in applied, so needsRecreate can decide later without a Context.
        val deviceIsTv = isTelevision(config.uiMode)
        val newDpi = densityDpi(
            choice = LayoutSettings(base).choice,
            widthDp = config.screenWidthDp,
            heightDp = config.screenHeightDp,
            densityDpi = rawDpi,
            tv = deviceIsTv,
        )
        // Recorded before the early return, so it is set even when the density is unchanged. It
        // keeps the unscaled metrics so needsRecreate recomputes from raw values rather than
        // already-scaled ones.
        applied = Applied(
            raw = ScreenInfo(
                widthPx = metrics.widthPixels,
                heightPx = metrics.heightPixels,
                widthDp = config.screenWidthDp,
                heightDp = config.screenHeightDp,
                density = metrics.density,
            ),
            rawDensityDpi = rawDpi,
            densityDpi = newDpi,
            tv = deviceIsTv,
        )
        // No change means no new context; base is returned as is.
        if (newDpi == rawDpi) return base
        // Edits a copy, so base's own configuration is untouched.
        val adjusted = Configuration(config).apply {
            densityDpi = newDpi
            // Integer division truncates. With 1920 dp and 160→186 dpi, 1920 × 160 / 186 = 1651.
            screenWidthDp = rescaleDp(config.screenWidthDp, rawDpi, newDpi)
            screenHeightDp = rescaleDp(config.screenHeightDp, rawDpi, newDpi)
            // Rescaled as well, so resources chosen by smallest width match the new dp size.
            smallestScreenWidthDp = rescaleDp(config.smallestScreenWidthDp, rawDpi, newDpi)
        }
        return base.createConfigurationContext(adjusted)
    }

    /**
     * Whether [choice] would yield a different density than the one [wrap]
     * applied, at the raw metrics [wrap] recorded. Always false before the
     * first [wrap].
     */
    fun needsRecreate(choice: LayoutChoice): Boolean {
        // No wrap has run yet, so there is nothing to compare against.
        val applied = applied ?: return false
        val recomputed = densityDpi(
            choice = choice,
            widthDp = applied.raw.widthDp,
            heightDp = applied.raw.heightDp,
            densityDpi = applied.rawDensityDpi,
            tv = applied.tv,
        )
        // Any difference means the current context was built with a density the new choice would
        // not produce.
        return recomputed != applied.densityDpi
    }

    /** True when [uiMode] reports the 10-foot TV UI mode (`UI_MODE_TYPE_TELEVISION`). */
    fun isTelevision(uiMode: Int): Boolean =
        uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}
