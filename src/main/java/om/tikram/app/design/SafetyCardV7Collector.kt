package om.tikram.app.design

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Intro-stream collector: collapses the safety card once the stream emits true. */
internal class SafetyCardV7Collector(private val collapsed: MutableState<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only true acts, and false never resets it, so the collapse is one-way.
        if (value) collapsed.value = true
    }
}
