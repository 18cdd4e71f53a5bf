/*
 * Checks that PrefsSessionStore persists through the context's preferences, so a new instance over
 * the same context sees the saved session. It also checks that signOut clears the token and flow
 * ids while it keeps the language and leaves firstLaunch false.
 */
package om.tikram.app.data.session

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsSessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun sessionOutlivesTheStoreAndSignOutKeepsTheLanguage() {
        val store = PrefsSessionStore(context)
        store.language = "ar"
        store.accessToken = "access-1"
        store.flowIds = FlowIds(jobId = "job-7", contextKey = "household:1")

        val reopened = PrefsSessionStore(context)
        assertTrue(reopened.signedIn)
        assertEquals("job-7", reopened.flowIds.jobId)
        // belongsTo matches the contextKey that the flow ids were saved with.
        assertTrue(reopened.flowIds.belongsTo("household:1"))

        reopened.signOut()
        val afterSignOut = PrefsSessionStore(context)
        assertFalse(afterSignOut.signedIn)
        assertNull(afterSignOut.flowIds.jobId)
        assertEquals("ar", afterSignOut.language)
        // A sign-out does not count as a first launch again.
        assertFalse(afterSignOut.firstLaunch)
    }
}
