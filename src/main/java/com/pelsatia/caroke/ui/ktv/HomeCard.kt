package com.pelsatia.caroke.ui.ktv

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** A card on the home screen. */
private data class HomeCard(
    val key: String,
    @StringRes val label: Int,
    val subtitle: String?,
    val icon: ImageVector,
    val kind: CardKind,
    val page: KtvPage,
)
