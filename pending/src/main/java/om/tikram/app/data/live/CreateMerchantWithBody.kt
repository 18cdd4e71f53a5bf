package om.tikram.app.data.live

import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.UserContext

/** Creates a merchant from a prepared [body]. */
internal suspend fun createMerchantWithBody(
    backend: LiveTikramBackend,
    body: MerchantIn,
    idempotencyKey: String,
): UserContext = backend.service.createMerchant(body, idempotencyKey)
