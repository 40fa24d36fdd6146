/*
 * Lists singer regions, each paired with a lowercase key string.
 */
package com.pelsatia.caroke.catalog

/** Singer region filter values. */
enum class SingerRegion(val key: String) {
    MAINLAND("mainland"),
    HK_TW("hktw"),
    WESTERN("western"),
    JP_KR("jpkr"),
    OTHER("other"),
}
