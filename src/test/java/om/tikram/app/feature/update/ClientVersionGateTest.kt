/*
 * Exercises ClientVersionGate on a fake backend that can report the client as too old or report a
 * newer latest version. One test checks that a too-old client sees the update screen in place of
 * the wrapped content. The other checks that a newer version shows a nudge over the app, that
 * dismissing it records the version in the session store, and that a fresh FlowModel sharing that
 * store does not nudge again. Strings are read from resources so the assertions follow the app's
 * own texts.
 */
package om.tikram.app.feature.update

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.R
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.flow.FlowModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientVersionGateTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Resource strings are looked up through this context, so the asserts match whatever the
     * update texts currently say.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aClientTheBackendCallsTooOldIsLockedOut() {
        val session = MemorySessionStore()
        // A backend flagged too old must replace the wrapped content entirely, which is checked
        // both ways below.
        val backend = FakeTikramBackend().apply { clientTooOld = true }
        compose.setContent {
            TikramTheme { ClientVersionGate(FlowModel(context, session, backend), session) { Text("the app") } }
        }
        compose.onNodeWithText(context.getString(R.string.update_title)).assertExists()
        compose.onNodeWithText("the app").assertDoesNotExist()
    }

    @Test
    fun aNewerVersionNudgesUntilItIsDismissedAndStaysDismissed() {
        val session = MemorySessionStore()
        // 601 is the latest version the fake reports, and the dismissal is expected to record
        // exactly that number.
        val backend = FakeTikramBackend().apply { clientLatestVersion = 601 }
        // The model is kept in state so it can be swapped for a new instance later while the same
        // gate stays composed with the same session store.
        val model = mutableStateOf(FlowModel(context, session, backend))
        compose.setContent { TikramTheme { ClientVersionGate(model.value, session) { Text("the app") } } }
        compose.onNodeWithText("the app").assertExists()
        compose.onNodeWithText(context.getString(R.string.update_nudge_later)).performClick()
        compose.onNodeWithText(context.getString(R.string.update_nudge_title)).assertDoesNotExist()
        // The dismissal lives in the session store, not in the model, which is why a new model can
        // still see it.
        assertEquals(601, session.dismissedLatestClient)

        // A fresh gate for the same latest version stays quiet.
        model.value = FlowModel(context, session, backend)
        // Lets the gate recompose with the new model before checking that the nudge stays hidden.
        compose.waitForIdle()
        compose.onNodeWithText(context.getString(R.string.update_nudge_title)).assertDoesNotExist()
        compose.onNodeWithText("the app").assertExists()
    }
}
