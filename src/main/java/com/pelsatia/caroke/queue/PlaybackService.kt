/*
 * Gives Media3 controllers the session owned by the application's playback object. The service
 * registers that session on create and removes it on destroy. onGetSession returns the same shared
 * session whatever controller asks.
 */
package com.pelsatia.caroke.queue

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.pelsatia.caroke.CarokeApp

/**
 * Exposes the app's [androidx.media3.session.MediaSession] to Media3 controllers.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Read through the getter on every use, so the service keeps no reference of its own.
     */
    private val session: MediaSession
        get() = (application as CarokeApp).playback.session

    override fun onCreate() {
        super.onCreate()
        addSession(session)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession =
        session

    override fun onDestroy() {
        removeSession(session)
        super.onDestroy()
    }
}
