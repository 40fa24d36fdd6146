/*
 * Maps headset and remote key codes, and Media3 player commands, to transport actions, returning
 * null for anything unmapped.
 */
package com.pelsatia.caroke.queue

import android.view.KeyEvent
import androidx.media3.common.Player

/** 耳機線控／遙控器按鍵與播放器指令對應的播放操作。 */
enum class TransportAction {
    SKIP,
    RESTART,
    PLAY,
    PAUSE,
    TOGGLE_PAUSE;

    companion object {
        /**
         * Play/pause and the headset hook toggle; next and skip-forward map to SKIP; previous and
         * skip-backward map to RESTART.
         */
        fun forKeyCode(keyCode: Int): TransportAction? = when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> TOGGLE_PAUSE

            KeyEvent.KEYCODE_MEDIA_NEXT -> SKIP

            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> RESTART

            KeyEvent.KEYCODE_MEDIA_PLAY -> PLAY

            KeyEvent.KEYCODE_MEDIA_PAUSE -> PAUSE

            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> SKIP

            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> RESTART

            else -> null
        }

        // 播放器指令：往前一首類重唱、往下一首類切歌。
        fun forPlayerCommand(command: Int): TransportAction? = when (command) {
            // Only seek-to-previous and seek-to-next commands map; play, pause and every other
            // command give null.
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS -> RESTART
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT -> SKIP
            else -> null
        }
    }
}
