package com.pelsatia.caroke.player

/**
 * What to do for the current (track count, vocal mode, channel layout). Pure data so the routing
 * policy is a plain unit-testable function.
 */
sealed interface VocalRoute {
    /** Play audio track [index] (original vocal vs instrumental). */
    data class Track(val index: Int) : VocalRoute

    /** Play one channel of the file (left = true, right = false). */
    data class Channel(val left: Boolean) : VocalRoute

    /** Leave the stereo channels untouched. */
    data object Stereo : VocalRoute

    companion object {
        fun resolve(
            audioTrackCount: Int,
            mode: VocalMode,
            layout: ChannelLayout,
            // True when the dual tracks are mono; then an ORIGINAL_RIGHT layout puts the
            // original vocal on track 1.
            monoTracks: Boolean = false,
            // Index of the vocal track when known; null = unknown → the layout rule below.
            vocalTrack: Int? = null,
        ): VocalRoute = when {
            // A known vocal track wins and assumes index 0 or 1. For example, vocalTrack = 1 with
            // ACCOMPANIMENT plays track 0.
            audioTrackCount >= 2 && vocalTrack != null -> Track(
                if (mode == VocalMode.ORIGINAL) vocalTrack else 1 - vocalTrack,
            )
            audioTrackCount >= 2 -> {
                // Track 0 is the original vocal, unless mono tracks with an ORIGINAL_RIGHT
                // layout put it on track 1.
                val leftIsVocal = !monoTracks || layout != ChannelLayout.ORIGINAL_RIGHT
                Track(
                    if (mode == VocalMode.ORIGINAL) {
                        if (leftIsVocal) 0 else 1
                    } else {
                        if (leftIsVocal) 1 else 0
                    },
                )
            }
            // This plays the left channel exactly when mode and layout agree. For example,
            // ACCOMPANIMENT with ORIGINAL_LEFT plays the right channel. An UNKNOWN layout and a
            // count of zero tracks both fall through to Stereo.
            audioTrackCount == 1 && layout != ChannelLayout.UNKNOWN ->
                Channel(left = (mode == VocalMode.ORIGINAL) == (layout == ChannelLayout.ORIGINAL_LEFT))
            else -> Stereo
        }
    }
}
