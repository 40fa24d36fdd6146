package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Layout / typography dimensions for the KTV screens, tuned per target
 * (square / TV / car horizontal head unit).
 */
data class KtvDimens(
    val title: TextUnit,
    val secondary: TextUnit,
    val button: TextUnit,
    val barHeight: Dp,
    val rowHeight: Dp,
    val key: Dp,
    val keyGap: Dp,
    val gap: Dp,
    val fullButtonWidth: Dp,
    val fullButtonHeight: Dp,
    val corner: Dp,
    val icon: Dp,
    val queueColumn: Dp,
    val sideButton: Dp,
    val songColumnMin: Dp,
    val tileColumnMin: Dp,
    val cardMinHeight: Dp,
    /** Top control bar height (can exceed [barHeight] on the square layout). */
    val controlBarHeight: Dp = barHeight,
    /** Home singing area: video stacked over the queue instead of left/right columns. */
    val stacked: Boolean = false,
    /** Top bar: brand centered on its own row (true) vs inline at the start (false). */
    val brandStacked: Boolean = stacked,
    val screenPaddingH: Dp = gap,
    val screenPaddingV: Dp = gap,
    /** D-pad focus ring thickness (thicker on the TV). */
    val focusBorder: Dp = 2.dp,
    /** TV: lay the small video and the queue/menu out as two columns instead of video-on-top. */
    val homeTwoColumns: Boolean = false,
    /** Width of the side column for two-column layouts. Left as Unspecified, the column
     * falls back to the width of a 7-key keypad row. */
    val sideColumn: Dp = Dp.Unspecified,
    /** Home singing list + model search list scroll inside bounded regions (car). */
    val scrollLists: Boolean = false,
    /** Home top area is a wide video panel instead of a square/portrait area (car). */
    val wideVideo: Boolean = false,
    /** Touch keypad / list rows size to the available height (car). */
    val fitRows: Boolean = false,
    /** Fit-rows clamp: never smaller than this, never taller than [rowHeightMax]. */
    val rowHeightMin: Dp = rowHeight,
    val rowHeightMax: Dp = rowHeight,
    /** Wide-video panel width / height when the car home area is short (compact slot). */
    val videoFrameRatio: Float = 0f,
    /** Car: fixed BACK button width. */
    val backButtonWidth: Dp = Dp.Unspecified,
) {
    /** Width of the left (queue) or right (keypad) column on two-column screens. */
    val leftColumn: Dp get() = if (sideColumn != Dp.Unspecified) sideColumn else key * HOME_COLUMN_KEYS + keyGap * (HOME_COLUMN_KEYS - 1)

    /** Search-screen keypad width: an 8-column grid. */
    val keyboardColumn: Dp get() = key * 8 + keyGap * 7

    /** Uniformly scale every dimension (used to derive smaller sizes from a larger base). */
    fun scaled(factor: Float): KtvDimens = KtvDimens(
        title = title * factor,
        secondary = secondary * factor,
        button = button * factor,
        barHeight = barHeight * factor,
        rowHeight = rowHeight * factor,
        key = key * factor,
        keyGap = keyGap * factor,
        gap = gap * factor,
        fullButtonWidth = fullButtonWidth * factor,
        fullButtonHeight = fullButtonHeight * factor,
        corner = corner * factor,
        icon = icon * factor,
        queueColumn = queueColumn * factor,
        sideButton = sideButton * factor,
        songColumnMin = songColumnMin * factor,
        tileColumnMin = tileColumnMin * factor,
        cardMinHeight = cardMinHeight * factor,
        controlBarHeight = controlBarHeight * factor,
        stacked = stacked,
        brandStacked = brandStacked,
        screenPaddingH = screenPaddingH * factor,
        screenPaddingV = screenPaddingV * factor,
        focusBorder = focusBorder,
        homeTwoColumns = homeTwoColumns,
        sideColumn = if (sideColumn != Dp.Unspecified) sideColumn * factor else sideColumn,
        scrollLists = scrollLists,
        wideVideo = wideVideo,
        fitRows = fitRows,
        rowHeightMin = rowHeightMin * factor,
        rowHeightMax = rowHeightMax * factor,
        videoFrameRatio = videoFrameRatio,
        backButtonWidth = if (backButtonWidth != Dp.Unspecified) backButtonWidth * factor else backButtonWidth,
    )

    /**
     * Presets initialize in textual order. CAR_V1 must stay above HANDHELD and HANDHELD above
     * SQUARE, or a preset would read a sibling that is still null during companion init. HANDHELD
     * is CAR_V1 at 0.8×, so rowHeight 88 becomes 70.4dp and barHeight 64 becomes 51.2dp;
     * focusBorder and the flags are not scaled. SQUARE comes from copy(), which keeps the current
     * values of the fields it does not name rather than re-evaluating the constructor defaults.
     * Its rowHeightMin and rowHeightMax stay 70.4dp while rowHeight becomes 64dp, and its
     * controlBarHeight of 64dp sits above the 51.2dp barHeight.
     */
    companion object {
        // Key count for the leftColumn fallback when sideColumn is Unspecified. CAR gives 56 × 7 +
        // 8 × 6 = 440dp. SQUARE gives 40 × 7 + 6.4 × 6 = 318.4dp. TV sets sideColumn to 336dp, so
        // this count never affects it.
        private const val HOME_COLUMN_KEYS = 7
        /** Car horizontal head unit. */
        val CAR = KtvDimens(
            title = 24.sp,
            secondary = 18.sp,
            button = 18.sp,
            barHeight = 56.dp,
            rowHeight = 76.dp,
            key = 56.dp,
            keyGap = 8.dp,
            gap = 8.dp,
            fullButtonWidth = 112.dp,
            fullButtonHeight = 96.dp,
            corner = 14.dp,
            icon = 24.dp,
            queueColumn = 280.dp,
            sideButton = 88.dp,
            songColumnMin = 360.dp,
            tileColumnMin = 340.dp,
            cardMinHeight = 120.dp,
            screenPaddingH = 12.dp,
            screenPaddingV = 8.dp,
            scrollLists = true,
            wideVideo = true,
            fitRows = true,
            rowHeightMin = 68.dp,
            rowHeightMax = 88.dp,
            videoFrameRatio = 1.4f,
            backButtonWidth = 112.dp,
        )
        /** Car v1 dimensions; scaled down to derive [HANDHELD]. */
        private val CAR_V1 = KtvDimens(
            title = 26.sp,
            secondary = 20.sp,
            button = 20.sp,
            barHeight = 64.dp,
            rowHeight = 88.dp,
            key = 56.dp,
            keyGap = 8.dp,
            gap = 16.dp,
            fullButtonWidth = 112.dp,
            fullButtonHeight = 96.dp,
            corner = 16.dp,
            icon = 28.dp,
            queueColumn = 320.dp,
            sideButton = 104.dp,
            songColumnMin = 360.dp,
            tileColumnMin = 220.dp,
            cardMinHeight = 120.dp,
            scrollLists = true,
            wideVideo = true,
        )
        /** TV. */
        val TV = KtvDimens(
            title = 22.sp,
            secondary = 17.sp,
            button = 17.sp,
            barHeight = 52.dp,
            rowHeight = 68.dp,
            key = 48.dp,
            keyGap = 6.dp,
            gap = 12.dp,
            fullButtonWidth = 96.dp,
            fullButtonHeight = 80.dp,
            corner = 14.dp,
            icon = 24.dp,
            queueColumn = 240.dp,
            sideButton = 84.dp,
            songColumnMin = 320.dp,
            tileColumnMin = 190.dp,
            cardMinHeight = 100.dp,
            brandStacked = true,
            screenPaddingH = 28.dp,
            screenPaddingV = 18.dp,
            focusBorder = 3.dp,
            homeTwoColumns = true,
            sideColumn = 336.dp,
        )
        /** Handheld — the v1 car dimensions at 0.8×. */
        private val HANDHELD = CAR_V1.scaled(0.8f)
        /**
         * Square / 1:1 handheld — the handheld dimensions with a stacked layout, a taller control
         * bar and no wide video.
         */
        val SQUARE = HANDHELD.copy(rowHeight = 64.dp, key = 40.dp, controlBarHeight = 64.dp, stacked = true, brandStacked = true, wideVideo = false)
        // Picks the preset for a layout. Any layout other than KTV_TV and KTV_SQUARE, including
        // entries added to UiLayout later, falls through to CAR.
        fun of(layout: UiLayout): KtvDimens = when (layout) {
            // TV is the only preset with homeTwoColumns, a fixed sideColumn and the 3dp focus ring
            // for D-pad navigation.
            UiLayout.KTV_TV -> TV
            UiLayout.KTV_SQUARE -> SQUARE
            else -> CAR
        }
    }
}
