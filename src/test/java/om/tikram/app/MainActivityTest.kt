package om.tikram.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theLaunchDrawsTheSplash() {
        // Robolectric creates no manifest providers; the device would start this one first.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "om.tikram.app.androidx-startup")
        }
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("Home services you can trust").assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The splash's backdrop fills the screen instead of the window background.
                assertNotEquals(
                    activity.getColor(R.color.tikram_window_background),
                    bitmap.getPixel(view.width / 2, view.height / 4),
                )
            }
        }
    }
}
