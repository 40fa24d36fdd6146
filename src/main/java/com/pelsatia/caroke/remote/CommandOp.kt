/*
 * Pairs each remote operation with its wire string; fromWire matches exactly and returns null for
 * null or unknown strings.
 */
package com.pelsatia.caroke.remote

enum class CommandOp(
    val wire: String,
) {
    ADD("add"),
    INSERT("insert"),
    REMOVE("remove"),
    TOP("top"),
    MOVE("move"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    RESTART("restart"),
    VOCAL("vocal"),
    VOLUME("volume"),
    KEY("key"),
    ;

    companion object {
        fun fromWire(value: String?): CommandOp? = entries.firstOrNull { it.wire == value }
    }
}
