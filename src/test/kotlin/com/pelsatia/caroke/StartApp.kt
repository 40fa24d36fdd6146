package com.pelsatia.caroke

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README "Start", `mvn -Pstart test`): MainActivity with CarokeApp in Robolectric, the host here,
 * opened with the invite link of `-Dcaroke.link` when given, run for `-Dcaroke.seconds`; prints the texts on
 * screen and, where native graphics load, saves the screen to target/caroke-screen.png. Not a test of the suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val link = System.getProperty("caroke.link").orEmpty()
        val intent = if (link.isBlank()) null else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The looper's clock and the service calls beside it move on together, a tenth of a second a step.
        repeat(10 * (System.getProperty("caroke.seconds")?.toIntOrNull() ?: 10)) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        println("---- on screen\n" + screenTexts(view).joinToString("\n"))
        try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/caroke-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screen saved to target/caroke-screen.png")
        } catch (e: Throwable) {
            println("---- no screen picture on this host: $e")
        }
    }
}
