package dev.ipf.whitenoise.android

import android.os.Looper
import androidx.activity.compose.composeScene
import dev.ipf.whitenoise.android.state.AppPhase
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command (README): launches MainActivity under Robolectric, the app's host, and writes what the
 * screen shows to target/start.png. Only the host's part is done here: build the activity, idle the main
 * looper while the core starts, render frames. Not a test (surefire picks it up only with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val appState = (activity.application as WhiteNoiseApplication).appState
        // setup() has run the activity through creation, so the scene is expected to exist by now.
        val scene = activity.composeScene!!
        var frame = 0L
        val deadline = System.currentTimeMillis() + 20_000
        // The wait stops when the phase leaves Loading or after 20 s. The screen is written either
        // way, and the phase is printed so a timeout shows.
        while (appState.phase == AppPhase.Loading && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, which is where the core's startup results
            // arrive.
            shadowOf(Looper.getMainLooper()).idle()
            // Frame times are in nanoseconds, 16 ms apart, so animations advance as they would at
            // about 60 fps.
            scene.render(frame++ * 16_000_000L)
            // Real time passes so background work can progress between frames.
            Thread.sleep(20)
        }
        // A few more frames so that the first screen settles.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            scene.render(frame++ * 16_000_000L)
        }
        // The final frame reuses the last time without advancing it.
        val png = scene.render(frame * 16_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes
        // Creates target/ when it does not exist yet.
        val out = File("target/start.png").apply { parentFile.mkdirs() }
        out.writeBytes(png)
        println("StartApp: phase ${appState.phase}, screen written to ${out.absolutePath}")
        controller.pause().stop().destroy()
    }
}
