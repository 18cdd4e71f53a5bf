package om.tikram.app.data.live

import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.net.Fetched

internal class LiveJobRepositoryPaymentIntent(
    private val backend: LiveTikramBackend,
    private val id: String,
) {
    /**
     * The intent may be null; callers must handle a job without one.
     */
    suspend operator fun invoke(): Fetched<PaymentIntent?> = backend.service.paymentIntent(id)
}
