package com.pelsatia.caroke.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Phone navigation entry with an optional badge count. */
class PhoneNavItem(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val badge: Int = 0,
    val onClick: () -> Unit,
)
