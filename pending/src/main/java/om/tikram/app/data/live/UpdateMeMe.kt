package om.tikram.app.data.live

import om.tikram.app.data.model.Me
import om.tikram.app.data.model.MePatchIn

internal class UpdateMeMe(
    private val backend: LiveTikramBackend,
    private val name: String?,
    private val language: String,
) : suspend () -> Me {
    /**
     * The name may be null and is passed through unchanged.
     */
    override suspend fun invoke(): Me = backend.service.patchMe(
        MePatchIn(name, language),
    )
}
