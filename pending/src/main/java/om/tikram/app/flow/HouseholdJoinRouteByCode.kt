/*
 * Shows a preview of a household invitation for a code and lets the person accept or close it.
 * Three states keyed to the code (preview, loading, error) feed HouseholdJoinAccept. A
 * LaunchedEffect loads the preview whenever the code changes. Accepting joins the household,
 * refreshes the session and contexts, switches to the joined household, clears the stored invite
 * code and goes to the home route.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.navigation.RoleNav

@Composable
internal fun HouseholdJoinRoute(model: FlowModel, nav: RoleNav, code: String?) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Keying remember to the code resets preview, loading and error whenever a different code
    // arrives.
    val preview = androidx.compose.runtime.remember(code) { mutableStateOf<HouseholdInvitation?>(null) }
    val loading = androidx.compose.runtime.remember(code) { mutableStateOf(false) }
    val error = androidx.compose.runtime.remember(code) { mutableStateOf<Int?>(null) }

    // Maps a failed join call to the message shown on the screen.
    fun fail(e: Throwable) {
        // Any exception that is not a TikramApiException, and any unmatched joinFailure result,
        // falls through to the generic hh_join_failed message.
        error.value = when ((e as? TikramApiException)?.let { joinFailure(it.status, it.code) }) {
            "expired" -> R.string.hh_join_expired
            "already" -> R.string.hh_join_already
            "unknown" -> R.string.hh_join_unknown
            "used" -> R.string.hh_join_used
            "other_number" -> R.string.hh_join_other
            else -> R.string.hh_join_failed
        }
    }

    // Loads the invitation preview; nothing is joined until the person accepts.
    fun load() {
        if (code == null) {
            error.value = R.string.hh_join_unknown; return
        }
        scope.launch {
            loading.value = true; error.value = null
            try {
                preview.value = model.backend.home.invitation(code)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen cancels the call instead of
                // showing an error.
                throw e
            } catch (e: Exception) {
                preview.value = null
                fail(e)
            } finally { loading.value = false }
        }
    }

    fun accept() {
        // With no code, accept does nothing; load has already shown the unknown-invitation error.
        val c = code ?: return
        scope.launch {
            loading.value = true; error.value = null
            try {
                // Joining as an owner is refused.
                val joined = model.backend.home.acceptInvitation(c)
                if (joined.role == "owner") {
                    // Returning from launch still runs finally, so loading is cleared.
                    error.value = R.string.hh_perms_refused; return@launch
                }
                model.backend.session.refreshMe()
                // Contexts are refreshed before the lookup so the newly joined household can be
                // found in the list.
                model.backend.contexts.refresh()
                // If the preview never loaded or no context matches its household, the current
                // context stays selected.
                preview.value?.householdId?.let { id ->
                    model.backend.contexts.contexts.value.firstOrNull { it.householdId == id }
                        ?.let { model.backend.contexts.switchTo(it) }
                }
                // The invite code is cleared so it is not offered again.
                model.setHouseholdInviteCode(null)
                nav.root(model.homeRoute())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            } finally { loading.value = false }
        }
    }

    androidx.compose.runtime.LaunchedEffect(code) { load() }

    // Closing sends a signed-in person to their home and anyone else to onboarding.
    HouseholdJoinAccept(
        preview = preview.value, loading = loading.value, error = error.value,
        onAccept = { accept() },
        onClose = {
            model.setHouseholdInviteCode(null)
            if (model.session.value != null) nav.root(model.authedHome(model)) else nav.root(AppRoute.Onboarding)
        },
    )
}
