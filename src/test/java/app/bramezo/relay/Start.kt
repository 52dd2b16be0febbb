/*
 * Opens MainActivity against the RelayServer, runs every service start the activity queued, then
 * draws the window with native graphics into target/screen.png.
 */
package app.bramezo.relay

import android.graphics.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): the host's part, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Fixture() {
    @Test fun run() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // generateSequence stops at the first null, so each queued start intent runs once, in
        // order.
        generateSequence { shadowOf(app).nextStartedService }.forEach { startService(it) }
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
