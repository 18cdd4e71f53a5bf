package om.tikram.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches [MainActivity] from the real manifest and shows the
 * first second of it (the splash), then follows the steps in the `steps` system property,
 * separated by `|`, letting the app run until it is idle before and after each:
 * - `wait` only lets it run;
 * - `tap:TEXT` taps the node showing TEXT;
 * - `type:TEXT=VALUE` types VALUE into the field showing TEXT (its label, hint or content);
 * - `back` presses back.
 * After the launch and after each step it writes the screen to `target/start/step-N.png` and
 * prints the visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Robolectric creates no manifest providers; the device would start this one first.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "om.tikram.app.androidx-startup")
        }
        val steps = System.getProperty("steps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(1_000)
            show(scenario, 0, "launch")
            compose.mainClock.autoAdvance = true
            steps.forEachIndexed { i, step ->
                when {
                    step == "wait" -> Unit
                    step == "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    step.startsWith("tap:") ->
                        compose.onNode(hasText(step.removePrefix("tap:"), substring = true), useUnmergedTree = true)
                            .performClick()
                    step.startsWith("type:") -> {
                        val (field, value) = step.removePrefix("type:").split('=', limit = 2)
                        compose.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextInput(value)
                    }
                    else -> error("unknown step '$step': use wait, tap:TEXT, type:TEXT=VALUE or back")
                }
                show(scenario, i + 1, step)
            }
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, n: Int, step: String) {
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val png = File(out, "step-$n.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== step $n: $step -> ${png.path}")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    /** The texts of the nodes that lie at least partly on the screen, in tree order. */
    private fun texts(node: SemanticsNode): List<String> {
        val own = if (node.boundsInWindow.isEmpty) {
            emptyList()
        } else {
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
        return own + node.children.flatMap { texts(it) }
    }
}
