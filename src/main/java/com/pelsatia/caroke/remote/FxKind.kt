/*
 * Names the room effect kinds, each paired with the string it travels as.
 */
package com.pelsatia.caroke.remote

/** 場內特效種類；[wire] 為傳輸用字串。 */
enum class FxKind(val wire: String) {
    CLAP("clap"), CHEER("cheer"), WHISTLE("whistle"), LAUGH("laugh"), RIMSHOT("rimshot"),
    HEART("heart"), ENCORE("encore"), BIRTHDAY("birthday"), BOO("boo");

    companion object {
        /**
         * Returns null for a null or unrecognised string.
         */
        fun fromWire(value: String?): FxKind? = entries.firstOrNull { it.wire == value }
    }
}
