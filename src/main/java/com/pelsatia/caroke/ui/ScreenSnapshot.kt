/*
 * Draws the current root view into a bitmap no larger than a set edge and keeps the latest one for
 * later reads.
 */
package com.pelsatia.caroke.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import kotlin.math.roundToInt

/**
 * 最近一次根 View 截圖的快取；長邊縮到 1920px 以內。失敗靜默留原圖。
 */
internal object ScreenSnapshot {
    /**
     * Volatile so readers on other threads see the newest bitmap; only capture assigns it.
     */
    @Volatile var last: Bitmap? = null
        private set

    fun capture(view: View) {
        val root = view.rootView
        // A view that has not been laid out has no size to draw.
        if (root.width <= 0 || root.height <= 0) return
        runCatching {
            // Scale is capped at 1 so small screens keep full size; with a 1920 limit, 1080×2400
            // gives s = 0.8, or 864×1920.
            val s = minOf(1f, DeviceReport.SCREENSHOT_MAX_EDGE.toFloat() / maxOf(root.width, root.height))
            val out = Bitmap.createBitmap(
                (root.width * s).roundToInt(), (root.height * s).roundToInt(), Bitmap.Config.ARGB_8888
            )
            Canvas(out).apply { scale(s, s); root.draw(this) }
            last = out
        }
    }
}
