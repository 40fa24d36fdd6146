package com.pelsatia.caroke.remote

/** 跑馬燈特效：scroll 橫捲 / danmaku 亂飛 / center 置中閃現。 */
enum class MarqueeStyle(val wire: String) {
    SCROLL("scroll"), DANMAKU("danmaku"), CENTER("center");

    companion object {
        /**
         * Unknown or null wire strings fall back to SCROLL.
         */
        fun fromWire(value: String?): MarqueeStyle = entries.firstOrNull { it.wire == value } ?: SCROLL
    }
}
