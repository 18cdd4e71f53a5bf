/*
 * A Function0 that does nothing and returns null when invoked.
 */
package om.tikram.app.feature.feedback

import kotlin.jvm.functions.Function0

internal object FeedbackOutboxNull : Function0<Void?> {
    override operator fun invoke(): Void? = null
}
