package om.tikram.app.data.repo

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ClientMeta

/**
 * Everything the UI needs from whatever is behind it, gathered in one place.
 */
interface TikramBackend : RepeatRepository {
    val session: SessionRepository
    val home: HomeRepository
    val ask: AskRepository

    /**
     * Unavailable unless an implementation provides it.
     */
    val pinResets: PinResetRepository get() = PinResetRepository.Unavailable

    /**
     * Unavailable unless an implementation provides it.
     */
    val ops: OpsRepository get() = OpsRepository.Unavailable
    val jobs: JobRepository
    val contexts: ContextRepository
    val matching: MatchingRepository
    val pro: ProRepository

    @Throws(TikramApiException::class)
    suspend fun clientMeta(): ClientMeta
}
