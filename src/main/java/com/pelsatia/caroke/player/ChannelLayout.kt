package com.pelsatia.caroke.player

/** 音軌的聲道配置：原唱在左、原唱在右或未知。 */
enum class ChannelLayout { ORIGINAL_LEFT, ORIGINAL_RIGHT, UNKNOWN }
