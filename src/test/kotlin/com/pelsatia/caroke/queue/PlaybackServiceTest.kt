/*
 * Checks that PlaybackService hands the app's own media session to a connecting controller and
 * lists it in sessions only until the service is destroyed.
 */
package com.pelsatia.caroke.queue

import androidx.media3.session.MediaSession
import com.pelsatia.caroke.CarokeApp
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The media session the app's playback owns is what PlaybackService publishes to controllers. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @Test
    fun theServicePublishesTheAppsSessionWhileItLives() {
        val app = RuntimeEnvironment.getApplication() as CarokeApp
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val service = controller.get()
        // A test-only controller identity. onGetSession returns the same session whichever caller
        // asks.
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            "com.example.remote", 0, 0, 0, 0, false, android.os.Bundle.EMPTY)
        assertSame(app.playback.session, service.onGetSession(info))
        assertTrue(service.sessions.contains(app.playback.session))
        controller.destroy()
        assertTrue(service.sessions.isEmpty())
        // The session belongs to the app, not the service, so destroying the service leaves it
        // open and the test releases it.
        app.playback.session.release()
    }
}
