package com.pelsatia.caroke.catalog

/** Singer type filter values. */
enum class SingerType(val key: String) {
    MALE("male"),
    FEMALE("female"),
    GROUP("group"),
    OTHER("other"),
}
