/*
 * Maps the system animator scale to a motion mode: zero or below gives Reduced, anything else
 * gives Full with a speed.
 */
package com.pelsatia.caroke.brand

/** 開屏的動畫模式；跟隨系統「移除動畫」(動畫等比 0) 退化成無動畫的定格畫面。 */
sealed interface MotionMode {
    val durationMs: Int

    data object Reduced : MotionMode {
        override val durationMs: Int get() = 1200
    }

    data class Full(val speed: Float) : MotionMode {
        override val durationMs: Int get() = 7100
    }

    companion object {
        fun fromAnimatorScale(scale: Float): MotionMode = when {
            scale <= 0f -> Reduced
            // For example, scale 0.5 gives speed 2, while any scale of 1 or more gets speed 1.
            scale < 1f -> Full(speed = 1f / scale)
            else -> Full(speed = 1f)
        }
    }
}
