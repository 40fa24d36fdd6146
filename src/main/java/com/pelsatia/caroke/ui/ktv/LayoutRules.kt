package com.pelsatia.caroke.ui.ktv

/**
 * Which shell to draw for a layout choice and window size — one decision point
 * for every entry surface.
 */
object LayoutRules {
    const val WIDE_MIN_DP = 600 // below this: CLASSIC

    // Minimum width for a forced CAR layout.
    const val CAR_MIN_WIDTH_DP = 1100

    // The car strip is at most this tall.
    const val CAR_MAX_HEIGHT_DP = 600

    // Minimum width for a forced TV layout.
    const val TV_MIN_WIDTH_DP = 900

    // The car strip is at least this many times wider than tall.
    const val CAR_MIN_ASPECT = 2.0f

    // Wide windows narrower than this aspect ratio get the square layout.
    const val SQUARE_MAX_ASPECT = 1.4f

    /**
     * AUTO never recurses, so a fallback goes one level deep. Examples: 1280×400 (aspect 3.2)
     * gives KTV_CAR; 800×700 (about 1.14) gives KTV_SQUARE; a forced CAR at 1000×400 falls back to
     * AUTO yet still gets KTV_CAR.
     */
    fun resolve(choice: LayoutChoice, widthDp: Int, heightDp: Int, tv: Boolean = false): UiLayout =
        when (choice) {
            // A forced CAR needs a wide enough surface; otherwise fall back to automatic.
            LayoutChoice.CAR ->
                if (widthDp >= CAR_MIN_WIDTH_DP) UiLayout.KTV_CAR
                else resolve(LayoutChoice.AUTO, widthDp, heightDp, tv)
            // A forced TV needs a wide enough surface; otherwise fall back to automatic.
            LayoutChoice.TV ->
                if (widthDp >= TV_MIN_WIDTH_DP) UiLayout.KTV_TV
                else resolve(LayoutChoice.AUTO, widthDp, heightDp, tv)
            LayoutChoice.CLASSIC -> UiLayout.CLASSIC
            // Order matters: tv wins before the aspect rules, and a zero or negative height skips
            // both ratios and ends at KTV_TV.
            LayoutChoice.AUTO ->
                if (widthDp < WIDE_MIN_DP) UiLayout.CLASSIC
                // A television always gets the TV shell once it is wide enough.
                else if (tv) UiLayout.KTV_TV
                // The car strip: a low, very wide window.
                else if (
                    heightDp in 1..CAR_MAX_HEIGHT_DP &&
                    widthDp.toFloat() / heightDp >= CAR_MIN_ASPECT
                ) UiLayout.KTV_CAR
                // Square-ish windows; heightDp > 0 keeps the ratio from dividing by zero.
                else if (heightDp > 0 && widthDp.toFloat() / heightDp < SQUARE_MAX_ASPECT) UiLayout.KTV_SQUARE
                else UiLayout.KTV_TV
        }
}
