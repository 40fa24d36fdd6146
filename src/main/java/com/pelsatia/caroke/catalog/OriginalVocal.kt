package com.pelsatia.caroke.catalog

/** 原唱聲道標記。 */
enum class OriginalVocal { LEFT, RIGHT, UNKNOWN }
