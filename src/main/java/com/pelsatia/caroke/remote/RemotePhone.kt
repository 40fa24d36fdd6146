package com.pelsatia.caroke.remote

import androidx.compose.runtime.Immutable

/** 一台已配對手機。 */
@Immutable
data class RemotePhone(val phoneId: String, val name: String, val color: String)
