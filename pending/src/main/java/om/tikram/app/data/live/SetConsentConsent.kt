package om.tikram.app.data.live

import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.ConsentIn

internal class SetConsentConsent(
    private val backend: LiveTikramBackend,
    private val kind: String,
    private val given: Boolean,
    private val version: String,
) : suspend () -> Consent {
    /**
     * Each call wraps kind, given flag and version into a new ConsentIn.
     */
    override suspend fun invoke(): Consent =
        backend.service.setConsent(
        ConsentIn(kind, given, version),
    )
}
