package om.tikram.app.data.fake

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.ContextRepository

/** Fake context switching over the contexts [FakeTikramBackend] signed in with. */
internal class FakeContextRepository(private val backend: FakeTikramBackend) : ContextRepository {
    override val active: StateFlow<UserContext?> = backend.activeContext.asStateFlow()
    override val contexts: StateFlow<List<UserContext>> = backend.contextList.asStateFlow()

    /** Moves on every real switch, so owner-keyed surfaces reload for the new context. */
    private val selection = MutableStateFlow(0L)
    override val selectionChanges: StateFlow<Long> = selection.asStateFlow()
    override val selectionVersion: Long get() = selection.value

    override suspend fun refresh(): List<UserContext> = backend.contextList.value

    override fun switchTo(context: UserContext) {
        if (backend.activeContext.value == context) return
        backend.activeContext.value = context
        selection.value += 1
    }

    /** The dev personas: each signs the demo in as one of the fixture people. */
    override suspend fun assumePersona(persona: String): List<UserContext> {
        val f = backend.f
        val offered = when (persona) {
            "salim" -> listOf(f.salimContext)
            "joseph" -> listOf(f.josephContext, f.sureshContext)
            "suresh" -> listOf(f.sureshContext)
            "maricel" -> listOf(f.maricelContext)
            "noor" -> listOf(f.noorContext)
            // Every persona at once, the signed-in user's own contexts first.
            "all" -> (backend.contextList.value + listOf(
                f.salimContext, f.josephContext, f.sureshContext, f.maricelContext, f.noorContext,
            )).distinctBy { it.key }
            else -> throw TikramApiException("not_found", 404, "No persona $persona")
        }
        backend.contextList.value = offered
        // The profile lists the contexts now offered, as /me does after the switch.
        backend.sessionState.value.me?.let { backend.sessionState.value = backend.sessionState.value.copy(me = backend.currentMe()) }
        switchTo(offered.first())
        return offered
    }

    /** The chosen context becomes the only default among the offered ones. */
    override suspend fun makeDefault(context: UserContext): Me {
        backend.contextList.value = backend.contextList.value.map { it.copy(isDefault = it.key == context.key) }
        return backend.currentMe()
    }
}
