package com.pelsatia.caroke.catalog

// The server's playlist kinds; [packageType] is the server's package type for each.
enum class PlaylistKind(val packageType: Int) { THEME(3), CHART(4) }
