package com.pelsatia.caroke.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelsatia.caroke.ui.ktv.CardKind

/** One Home tile. */
internal class PhoneCard(
    val section: BrowseSection,
    val label: Int,
    val subtitle: String?,
    val icon: ImageVector,
    val kind: CardKind,
)
