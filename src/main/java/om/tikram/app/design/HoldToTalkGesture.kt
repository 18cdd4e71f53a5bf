package om.tikram.app.design

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.LayoutDirection
import om.tikram.app.voice.VoiceRules

/**
 * Wire a surface for hold-to-talk: press and hold anywhere on it to talk, drag across it to
 * steer, lift to let go.
 *
 * The surface is also exposed to accessibility services as a button whose click goes to
 * [HoldToTalk.click].
 */
@Composable
fun Modifier.holdToTalk(voice: HoldToTalk, label: String, state: String? = null): Modifier {
    // The pointer handler below is keyed on Unit and never restarts, so it reads these updated
    // holders to see the latest voice, density and layout direction.
    val current by rememberUpdatedState(voice)
    val density by rememberUpdatedState(LocalDensity.current)
    val rtl by rememberUpdatedState(
        LocalLayoutDirection.current == LayoutDirection.Rtl,
    )
    // Where in the root this surface sits, so that pointer positions relative to the surface
    // can be measured in root coordinates.
    val origin = remember { arrayOf(Offset.Zero) }

    return this
        .onGloballyPositioned { origin[0] = it.positionInRoot() }
        .semantics {
            contentDescription = label
            if (state != null) {
                stateDescription = state
            }
            role = Role.Button
            // The control must also work as a button for anyone not using it by gesture.
            onClick(label = label) {
                // Returning true reports the action as handled.
                current.click()
                true
            }
        }
        .pointerInput(Unit) {
            // [awaitEachGesture] waits for the previous pointers to be gone before it looks for
            // the next press.
            awaitEachGesture {
                // A press already consumed by a child or sibling still starts talking.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Taken, so that whatever is drawn beneath this surface cannot mistake these
                // events for its own.
                down.consume()

                // Where the gesture starts, in root coordinates; every drag is measured from it.
                val start = down.position + origin[0]

                current.down()

                // One exit for every way the press ends -- up, cancel, the pointer vanishing.
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // What is looked for is the pointer that started this, not just any
                        // pressed one.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            change.consume()
                            break
                        }
                        // Both points include the current origin, so the surface moving during a
                        // drag does not show up as a move.
                        val now = change.position + origin[0]
                        // Horizontal: measured towards the start, which flips with RTL.
                        val dx = with(density) { (now.x - start.x).toDp() }
                        // Vertical: upward from the start is positive.
                        val dy = with(density) { (start.y - now.y).toDp() }
                        current.move(VoiceRules.towardStart(dx.value, rtl), dy.value)
                        change.consume()
                    }
                } finally {
                    // This runs exactly once per down(), also when the coroutine is cancelled,
                    // such as when the surface leaves composition.
                    current.up()
                }
            }
        }
}
