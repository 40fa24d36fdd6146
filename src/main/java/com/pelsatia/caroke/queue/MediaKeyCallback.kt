package com.pelsatia.caroke.queue

import android.content.Intent
import android.view.KeyEvent
import androidx.core.content.IntentCompat
import androidx.media3.session.MediaSession

/**
 * Routes hardware media keys to [QueueController.handle] as [TransportAction]s.
 * Keys without a matching action are left to the default handling.
 */
internal class MediaKeyCallback(
    private val controller: QueueController,
) : MediaSession.Callback {

    override fun onMediaButtonEvent(
        session: MediaSession,
        controllerInfo: MediaSession.ControllerInfo,
        intent: Intent,
    ): Boolean {
        // With no key event in the intent, return false and leave it to the default handling.
        val event = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
            ?: return false
        val action = TransportAction.forKeyCode(event.keyCode) ?: return false
        // Only the first key-down acts; key-up and auto-repeats are consumed without acting.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            controller.handle(action)
        }
        // True for every mapped key, including key-up and repeats, so the default handler never
        // sees any part of that press.
        return true
    }
}
