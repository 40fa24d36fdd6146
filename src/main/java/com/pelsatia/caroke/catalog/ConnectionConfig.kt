package com.pelsatia.caroke.catalog

/**
 * The resolved view of how the catalog can be reached, built from the
 * [NasConfig] and [SavedInvite] values.
 */
data class ConnectionConfig(
    val builtin: NasConfig,
    val invite: SavedInvite?,
) {
    enum class Mode { BUILTIN, INVITE, NONE }

    /**
     * Built-in wins even when an invite is saved.
     */
    val mode: Mode
        get() =
            when {
                builtin.usable -> Mode.BUILTIN
                invite != null -> Mode.INVITE
                else -> Mode.NONE
            }

    /** True when the built-in config has no service of its own. */
    val serverRequired: Boolean
        get() = !builtin.hasService

    fun nasRoute(): NasRoute? = if (mode == Mode.BUILTIN) builtin.route() else null

    fun mirrorRoute(): MirrorRoute? {
        val code = invite?.code.orEmpty()
        // Built-in can use the saved invite code; with no invite it gets an empty code.
        if (mode == Mode.BUILTIN) builtin.mirrorRoute(code)?.let { return it }
        val invite = invite ?: return null
        // An invite that MirrorRoute.forInvite rejects yields no route rather than an exception.
        return runCatching { MirrorRoute.forInvite(invite.server, invite.code) }.getOrNull()
    }
}
