/*
 * Extends a ForwardingPlayer so that next and previous always show as available. All four seek
 * calls are turned into TransportActions and handed to onAction, and the wrapped player is never
 * asked to seek. Every other call goes to the wrapped player.
 */
package com.pelsatia.caroke.queue

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * Wraps a [Player] so that it always advertises the seek-to-next/previous commands
 * (including the `*_MEDIA_ITEM` variants) and routes them to [onAction] as
 * [TransportAction]s instead of the wrapped player.
 */
internal class KtvPlayer(
    player: Player,
    private val onAction: (TransportAction) -> Unit,
) : ForwardingPlayer(player) {

    /**
     * Lists the seek commands as available even when the wrapped player would report them missing.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        command in KTV_COMMANDS || super.isCommandAvailable(command)

    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().withKtv()

    override fun seekToNext() = act(Player.COMMAND_SEEK_TO_NEXT)

    override fun seekToNextMediaItem() = act(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)

    override fun seekToPrevious() = act(Player.COMMAND_SEEK_TO_PREVIOUS)

    override fun seekToPreviousMediaItem() = act(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)

    private fun act(command: Int) {
        // If forPlayerCommand returns null, the call does nothing at all.
        TransportAction.forPlayerCommand(command)?.let(onAction)
    }

    /**
     * Adds the seek commands to whatever the wrapped player already reports, so none of its own
     * commands are lost.
     */
    private fun Player.Commands.withKtv(): Player.Commands =
        buildUpon().addAll(*KTV_COMMANDS).build()

    private companion object {
        val KTV_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
    }
}
