package com.pelsatia.caroke.ui.ktv

// UI 分流：4 套獨立版型。
enum class UiLayout { CLASSIC, KTV_CAR, KTV_TV, KTV_SQUARE }
