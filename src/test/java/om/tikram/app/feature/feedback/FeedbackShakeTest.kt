/*
 * Checks, under Robolectric, that shaking the device over a screen brings up the feedback report
 * sheet with a screenshot attached. The test adds an accelerometer to the shadow sensor service
 * and installs one fake backend for both the global data holder and the flow model. It then
 * composes a plain text screen with FeedbackLayer on top and feeds three accelerometer events
 * straight to the registered listeners. The sensor must exist before composition, and the events
 * only reach the layer once composition has settled.
 */
package om.tikram.app.feature.feedback

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.TikramData
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.flow.FlowModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The report layer over a screen, as the nav host lays it: a shake opens the sheet with a screenshot. */
@RunWith(RobolectricTestRunner::class)
class FeedbackShakeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aShakeOpensTheReportSheetWithAScreenshotOfTheScreen() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The platform call returns a nullable service, and the test cannot go on without one.
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // Robolectric's sensor service lists no accelerometer by default, so one is created and
        // added here before the layer is composed and looks for it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val backend = FakeTikramBackend()
        // Installs the same fake instance the model gets below, so code reading through TikramData
        // and code going through the model see one backend.
        TikramData.install(backend)
        val model = FlowModel(app, MemorySessionStore(), backend)
        compose.setContent {
            TikramTheme(dark = false) {
                Box(Modifier.fillMaxSize()) {
                    Text("Your home")
                    // The layer is stacked over the text in the same full-size box, as it would
                    // sit over a real screen.
                    FeedbackLayer(model, "hm-home", "en")
                }
            }
        }
        // Lets composition and its effects run first; events sent before a listener is registered
        // would reach nobody.
        compose.waitForIdle()

        // Three jolts of about three times gravity, a fifth of a second apart.
        for (i in 0 until 3) {
            // The resulting magnitude is sqrt(30² + 9.8²) ≈ 31.6 m/s². Timestamps are in
            // nanoseconds, so i × 200,000,000 gives 0, 0.2 and 0.4 s.
            val jolt = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(30f, 0f, 9.8f)).setTimestamp(i * 200_000_000L).build()
            shadowOf(sensors).sendSensorEventToListeners(jolt)
        }

        // Polls for up to 5,000 ms rather than asserting at once, because the sheet is not
        // required to appear in the same frame as the last jolt.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("What went wrong?")).fetchSemanticsNodes().isNotEmpty() }
        // The remove control is the visible sign that a screenshot was attached to the report.
        compose.onNodeWithText("Remove screenshot").assertExists()
    }
}
