package om.tikram.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see the README): launches [MainActivity] from the real manifest under
 * Robolectric, follows the steps of `-Dsteps` and, after the launch and after each step, writes
 * what the screen shows: a PNG under `target/start/` and the visible texts on standard output.
 *
 * Steps are separated by `;`: `tap:<text>`, `press:<text>` (a finger's touch where `tap` takes the
 * click), `switch:<text>` (the switch on that row), `type:<text>` (into the first field) or
 * `type:<field>=<text>`, `scroll:<text>` (until it shows), `back`, `shake` (three jolts of the
 * accelerometer), `allow` / `deny` (the system's answer to the permission request just made),
 * `pick:<file>` (the system picker's answer: that image or video), `photo:<file>` (the camera
 * app's: that file's bytes at the output URI the app gave; a file is a path from the project's
 * folder or a test resource's name), `reopen` (the app left and opened again from the launcher),
 * `wait:<ms>`. The phone's microphone is [StartScreen.Microphone]. Surefire's
 * default includes leave this class out of the plain test run; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartScreen.PHONE, shadows = [StartScreen.Microphone::class])
class StartApp {
    @Test
    fun start() {
        val steps = System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val screen = StartScreen.launch()
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        fun show(index: Int, what: String) {
            // Each picture is taken once the screen has had a moment to settle.
            screen.settle(SETTLE_MS)
            val png = File(out, "%02d.png".format(index))
            screen.save(png)
            println("== $index $what: ${png.path}")
            screen.texts().forEach { println("   $it") }
        }
        show(0, "launch")
        steps.forEachIndexed { i, step ->
            screen.follow(step)
            show(i + 1, step)
        }
    }

    private companion object {
        const val SETTLE_MS = 1_000L
    }
}
