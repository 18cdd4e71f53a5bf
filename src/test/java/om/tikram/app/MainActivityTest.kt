/*
 * Checks that the launcher's intent opens MainActivity and that, started that way over a fake
 * backend, the app shows the launch description text and draws a real splash within half a second.
 * The test installs the backend before launching, then reads the screen's texts and a sampled
 * picture of its window.
 */
package om.tikram.app

import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.TikramData
import om.tikram.app.data.fake.FakeTikramBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartScreen.PHONE)
class MainActivityTest {
    @Test
    fun theLauncherEntryOpensTheAppOnTheDrawnSplash() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The fake backend is installed before the launch, so the started app reads its data from
        // it.
        TikramData.install(FakeTikramBackend())
        val entry = app.packageManager.resolveActivity(StartScreen.launcherIntent(), 0)?.activityInfo?.name
        assertEquals(MainActivity::class.java.name, entry)

        val screen = StartScreen.launch()
        screen.settle(500)

        val today = app.getString(R.string.sh_00_launch_description)
        assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith(today) })
        // Drawn, not blank: the splash ground and mark give the window many colours.
        val picture = screen.picture()
        // Only every 16th pixel in each direction is sampled, which keeps the set small; a blank
        // or flat window gives a handful of colours, far below 50.
        val colours = (0 until picture.width step 16).flatMap { x ->
            (0 until picture.height step 16).map { y -> picture.getPixel(x, y) }
        }.toSet()
        assertTrue("only ${colours.size} colours drawn", colours.size > 50)
    }
}
