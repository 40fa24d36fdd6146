package com.pelsatia.caroke.queue

import android.view.KeyEvent

/** 耳機線控／遙控器按鍵與播放器指令對應的播放操作。 */
enum class TransportAction {
    SKIP,
    RESTART,
    PLAY,
    PAUSE,
    TOGGLE_PAUSE;

    companion object {
        /**
         * The headset hook and play/pause both toggle. Unlisted keys give null.
         */
        fun forKeyCode(keyCode: Int): TransportAction? = when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> TOGGLE_PAUSE

            KeyEvent.KEYCODE_MEDIA_NEXT -> SKIP

            // Previous and skip backward both restart the current song instead of stepping back in
            // the queue.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> RESTART

            KeyEvent.KEYCODE_MEDIA_PLAY -> PLAY

            KeyEvent.KEYCODE_MEDIA_PAUSE -> PAUSE

            // Skip forward moves to the next song; it does not seek.
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> SKIP

            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> RESTART

            else -> null
        }

        // 播放器指令：6/7 為往前一首類、8/9 為往下一首類。
        fun forPlayerCommand(command: Int): TransportAction? = when (command) {
            6, 7 -> RESTART
            8, 9 -> SKIP
            else -> null
        }
    }
}
