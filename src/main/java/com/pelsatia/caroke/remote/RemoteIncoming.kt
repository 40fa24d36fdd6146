/*
 * Parsed remote messages as a sealed set of immutable payloads, so a when over RemoteIncoming
 * covers Room, Phones, Command, Fx and Marquee without an else branch.
 */
package com.pelsatia.caroke.remote

import androidx.compose.runtime.Immutable

/**
 * 收到的遠端訊息（解析後）。
 */
sealed interface RemoteIncoming {
    @Immutable
    data class Room(val room: String, val token: String, val joinUrl: String) : RemoteIncoming

    data class Phones(val list: List<RemotePhone>) : RemoteIncoming

    /**
     * op is nullable but rawOp is always set, so a command's text survives without a CommandOp;
     * all other fields default to null.
     */
    @Immutable
    data class Command(
        val op: CommandOp?,
        val rawOp: String,
        val number: String? = null,
        val id: String? = null,
        val to: Int? = null,
        val value: String? = null,
        val from: RemotePhone? = null,
    ) : RemoteIncoming

    /**
     * from is nullable, so an effect can arrive with no sending phone.
     */
    @Immutable
    data class Fx(val kind: FxKind, val from: RemotePhone?) : RemoteIncoming

    @Immutable
    data class Marquee(val text: String, val style: MarqueeStyle, val from: RemotePhone?) : RemoteIncoming
}
