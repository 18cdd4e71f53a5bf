package om.tikram.app.voice

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes [cont] with the reported support while it is still active.
 */
internal class SupportResumer(
    private val cont: CancellableContinuation<LanguageSupport>,
) : (LanguageSupport) -> Unit {
    override fun invoke(support: LanguageSupport) {
        // Resuming a cancelled or already-resumed continuation would throw, so later reports are
        // dropped.
        if (cont.isActive) cont.resume(support)
    }
}
