package com.pelsatia.caroke.remote

/** 一發觸發的特效；[id] 唯一。 */
data class FxBurst(val id: Long, val kind: FxKind, val from: RemotePhone?)
