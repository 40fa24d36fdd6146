package com.pelsatia.caroke.catalog

/** A saved invite: its code and the server it belongs to. */
data class SavedInvite(val code: String, val server: String)
