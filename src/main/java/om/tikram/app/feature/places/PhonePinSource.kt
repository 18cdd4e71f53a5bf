package om.tikram.app.feature.places

/**
 * Where place-save pins come from on the phone itself — a last-known fix for instant startup plus
 * a live subscription for fixes that arrive while the screen is open. Abstracted so the save flow
 * is testable without Android's location stack.
 */
interface PhonePinSource {
    /**
     * The best cached fix, if any — synchronous.
     */
    fun lastKnown(): PhonePin?

    /**
     * Streams fresh fixes into [onFix] until the returned stop function is invoked.
     */
    fun current(onFix: (PhonePin) -> Unit): () -> Unit
}
