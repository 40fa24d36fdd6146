package com.pelsatia.caroke.remote

/** 一則訊息；[id] 唯一。 */
data class MarqueeItem(val id: Long, val text: String, val style: MarqueeStyle, val from: RemotePhone?)
