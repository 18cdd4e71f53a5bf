package om.tikram.app.data.live

import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.UserContext

/** Creates a merchant from its individual form fields. */
private suspend fun createMerchantFromFields(
    backend: LiveTikramBackend,
    tradeName: String,
    kind: String,
    crNumber: String?,
    idempotencyKey: String,
): UserContext =
    createMerchantWithBody(
        backend,
        MerchantIn(tradeName = tradeName, kind = kind, crNumber = crNumber),
        idempotencyKey,
    )
