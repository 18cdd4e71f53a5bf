/*
 * Renders mtdOthersLabel for 1 and for 0 and checks that only 1 takes the singular form, while 0
 * takes the plural.
 */
package om.tikram.app.design

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluralsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun onlyExactlyOneTakesTheSingular() {
        compose.setContent {
            Text(mtdOthersLabel(1))
            Text(mtdOthersLabel(0))
        }
        compose.onNodeWithText("1 other offer").assertExists()
        compose.onNodeWithText("0 other offers").assertExists()
    }
}
