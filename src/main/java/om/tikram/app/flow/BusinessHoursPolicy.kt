package om.tikram.app.flow

import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.SessionState

/** Returns the verified user id only when it is not blank and belongs to the signed-in user. */
fun currentVerifiedBusinessHoursUser(session: SessionState): String? =
    session.verifiedUserId?.takeIf { session.signedIn && session.userId == it && !it.isBlank() }

/** Whether the selected pro context has a merchant and is listed among [contexts]. */
fun isListedProMerchantContext(selected: UserContext?, contexts: List<UserContext>): Boolean =
    selected != null &&
        selected.kind == "pro" &&
        !selected.merchantId.isNullOrBlank() &&
        contexts.any { entry ->
            entry.key == selected.key && entry.kind == "pro" && entry.role == selected.role &&
                entry.merchantId == selected.merchantId
        }

/** Whether the selected context is a listed pro context held by an owner. */
fun isListedProOwnerContext(selected: UserContext?, contexts: List<UserContext>): Boolean =
    selected?.role == "owner" && isListedProMerchantContext(selected, contexts) && contexts.any { entry ->
        entry.key == selected.key && entry.kind == "pro" && entry.role == "owner" &&
            entry.merchantId == selected.merchantId
    }
