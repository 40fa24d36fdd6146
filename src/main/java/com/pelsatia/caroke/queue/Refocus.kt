package com.pelsatia.caroke.queue

// 佇列焦點要移到的索引；onMove 標記是否來自搬移。
internal data class Refocus(val index: Int, val onMove: Boolean)
