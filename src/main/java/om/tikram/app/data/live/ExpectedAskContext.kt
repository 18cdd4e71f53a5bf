package om.tikram.app.data.live

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import om.tikram.app.data.net.ContextRequestSnapshot

/** Carries the bound request snapshot in the coroutine context. */
internal class ExpectedAskContext(
    val snapshot: ContextRequestSnapshot,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion object is the key, so a nested element with this key replaces the outer
     * snapshot.
     */
    companion object Key : CoroutineContext.Key<ExpectedAskContext>
}
