package om.tikram.app.data.repo

import kotlinx.coroutines.flow.StateFlow
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.UserContext

/**
 * Which `UserContext` the app is rendered in — a customer account, a named
 * persona, or a proxy. Surfaces read [active]/[contexts] for identity and
 * context.
 */
interface ContextRepository {
    /** The rendering context. */
    val active: StateFlow<UserContext?>

    /** Every context offered by the server. */
    val contexts: StateFlow<List<UserContext>>

    /** Fetch the contexts from the server and return them. */
    suspend fun refresh(): List<UserContext>

    /** Switch locally: point [active] at [context]. */
    fun switchTo(context: UserContext)

    /** Assume a persona and return the resulting context list. */
    suspend fun assumePersona(persona: String): List<UserContext>

    /** Mark [context] as this customer's default; returns the profile. */
    suspend fun makeDefault(context: UserContext): Me

    /** An independent selected-context stream for owner-keyed surfaces. */
    val selectionChanges: StateFlow<Long>?
        get() = null

    /** Selection version for sources that do not expose [selectionChanges]. */
    val selectionVersion: Long
        get() = 0L
}
