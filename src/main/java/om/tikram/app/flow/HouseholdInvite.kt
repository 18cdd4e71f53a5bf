package om.tikram.app.flow

import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.notify.DeepLink

// The household invite and onboarding decisions. Pure: these decide, the screens show.

/** Which capabilities exist for a transport choice. */
fun householdInvitationCapabilities(transport: String): HouseholdInvitationCapabilities = when (transport) {
    "msg" -> HouseholdInvitationCapabilities(false, false, false)
    else -> HouseholdInvitationCapabilities(true, true, true)
}

// ─── permissions ────────────────────────────────────────────────────────────────

fun permissionChoices(role: JoinRole): List<PermChoice> =
    HouseholdPerm.entries.map { perm ->
        val lock = lockOf(role, perm)
        PermChoice(
            perm = perm,
            on = defaultOn(role, perm, lock),
            locked = lock != PermLock.None,
            lock = lock,
        )
    }

/** The invite body the server must receive: exactly the enforced booleans sent by
 *  the sheet, plus the manual phone/language fields. */
fun inviteBody(
    role: JoinRole,
    choices: List<PermChoice>,
    notifyLanguage: String,
    phoneRaw: String = "",
): InviteBody {
    // enforcedChoices returns one entry per HouseholdPerm, so getValue never throws here.
    val enforced = enforcedChoices(role, choices).associate { it.perm to it.on }
    // Every role except Family, including Custom, is sent as staff.
    val staff = role != JoinRole.Family
    return InviteBody(
        role = if (staff) "staff" else "member",
        staffKind = staffKindOf(role),
        notifyLanguage = notifyLanguage,
        canBook = enforced.getValue(HouseholdPerm.Report),
        bookNeedsApproval = enforced.getValue(HouseholdPerm.ReportsWait),
        canApprove = enforced.getValue(HouseholdPerm.Approve),
        canPay = enforced.getValue(HouseholdPerm.Pay),
        seesPrices = enforced.getValue(HouseholdPerm.SeePrices),
        opensDoor = enforced.getValue(HouseholdPerm.OpenDoor),
        inviteePhone = inviteePhoneE164(phoneRaw),
    )
}

fun memberPatch(
    role: JoinRole,
    choices: List<PermChoice>,
    notifyLanguage: String?,
): MemberPatch {
    val enforced = enforcedChoices(role, choices).associate { it.perm to it.on }
    return MemberPatch(
        canBook = enforced.getValue(HouseholdPerm.Report),
        bookNeedsApproval = enforced.getValue(HouseholdPerm.ReportsWait),
        canApprove = enforced.getValue(HouseholdPerm.Approve),
        canPay = enforced.getValue(HouseholdPerm.Pay),
        seesPrices = enforced.getValue(HouseholdPerm.SeePrices),
        opensDoor = enforced.getValue(HouseholdPerm.OpenDoor),
        notifyLanguage = notifyLanguage,
    )
}

/** Apply the role's locks, then turn approve/pay off whenever prices are off. */
fun enforcedChoices(role: JoinRole, choices: List<PermChoice>): List<PermChoice> {
    // The baseline is rebuilt from the role, so a locked row's value never comes from the caller's
    // list.
    val baseline = permissionChoices(role).associateBy { it.perm }
    val result = HouseholdPerm.entries.map { perm ->
        val locked = baseline.getValue(perm)
        // A perm missing from choices keeps its role default; on duplicates the first one wins.
        val selected = choices.firstOrNull { it.perm == perm }
        if (!locked.locked && selected != null) locked.copy(on = selected.on) else locked
    }
    // result covers every HouseholdPerm, so first() always finds SeePrices.
    val prices = result.first { it.perm == HouseholdPerm.SeePrices }
    if (prices.on) return result
    // With prices off, approve and pay go off even on an unlocked row.
    return result.map {
        if (it.perm == HouseholdPerm.Pay || it.perm == HouseholdPerm.Approve) it.copy(on = false)
        else it
    }
}

/** Toggle one row. Turning approve/pay on turns prices on; turning prices off turns
 *  approve/pay off. */
fun toggled(
    role: JoinRole,
    choices: List<PermChoice>,
    perm: HouseholdPerm,
): List<PermChoice> {
    // An absent perm toggles nothing; the list only comes back enforced.
    val current = choices.firstOrNull { it.perm == perm } ?: return enforcedChoices(role, choices)
    if (current.locked) return enforcedChoices(role, choices)
    var next = choices.map { if (it.perm == perm) it.copy(on = !it.on) else it }
    val nowOn = !current.on
    // Turning approve or pay on also turns prices on, unless prices is locked. In that case the
    // final enforcement turns approve and pay back off.
    if (nowOn && (perm == HouseholdPerm.Pay || perm == HouseholdPerm.Approve)) {
        next = next.map {
            if (it.perm == HouseholdPerm.SeePrices && !it.locked) it.copy(on = true) else it
        }
    }
    // Turning prices off takes approve and pay down with it, keeping the prices dependency.
    if (!nowOn && perm == HouseholdPerm.SeePrices) {
        next = next.map {
            if ((it.perm == HouseholdPerm.Pay || it.perm == HouseholdPerm.Approve) && !it.locked) {
                it.copy(on = false)
            } else {
                it
            }
        }
    }
    // Enforcement runs last so locks always override any change above.
    return enforcedChoices(role, next)
}

/**
 * Normalizes an optional invitee phone to E.164. A `+` number of 8–15 digits is kept,
 * local Oman mobiles and `968`-prefixed Oman mobiles are completed. Returning null means:
 * omit `phone` from the request body.
 */
fun inviteePhoneE164(raw: String): String? {
    // The plus check runs on the trimmed text, so leading spaces before "+" are ignored.
    val value = raw.trim()
    if (value.isEmpty()) return null
    // Spaces, dashes and brackets are dropped. For example, "+968 7123 4567" gives the 11 digits
    // 96871234567.
    val digits = value.filter(Char::isDigit)
    if (digits.isEmpty()) return null
    return when {
        // A "+" number with fewer than 8 or more than 15 digits returns null rather than falling
        // through to the Oman rules.
        value.startsWith("+") ->
            digits.takeIf { it.length in 8..15 }?.let { "+$it" }
        // Local 8-digit numbers use the Oman mobile mask.
        digits.length == 8 && (digits[0] == '7' || digits[0] == '9') -> "+968$digits"
        // For example, "96871234567" becomes "+96871234567". Any other digit length without "+"
        // returns null.
        digits.length == 11 && digits.startsWith("968") &&
            (digits[3] == '7' || digits[3] == '9') -> "+$digits"
        else -> null
    }
}

private fun staffKindOf(role: JoinRole): String? = when (role) {
    JoinRole.Housemaid -> "housemaid"
    JoinRole.Driver -> "driver"
    JoinRole.Guard -> "guard"
    // Custom is sent with the staff kind "other".
    JoinRole.Custom -> "other"
    JoinRole.Family -> null
}

/** Staff roles lock some permissions on and others off; the family role locks none. */
private fun lockOf(role: JoinRole, perm: HouseholdPerm): PermLock {
    if (role == JoinRole.Family) return PermLock.None
    return when (perm) {
        HouseholdPerm.ReportsWait -> PermLock.AlwaysStaff
        HouseholdPerm.SeePrices,
        HouseholdPerm.Pay,
        HouseholdPerm.Approve -> PermLock.NeverStaff
        else -> PermLock.None
    }
}

/**
 * For staff, ReportsWait is always on and the money permissions are always off; the role only
 * decides the unlocked rows. Family starts with everything on except ReportsWait.
 */
private fun defaultOn(role: JoinRole, perm: HouseholdPerm, lock: PermLock): Boolean = when (lock) {
    PermLock.AlwaysStaff -> true
    PermLock.NeverStaff -> false
    PermLock.None -> when (role) {
        JoinRole.Housemaid -> perm != HouseholdPerm.Invite
        JoinRole.Driver,
        JoinRole.Guard -> perm == HouseholdPerm.SeeArrivals || perm == HouseholdPerm.OpenDoor
        JoinRole.Custom -> false
        JoinRole.Family -> perm != HouseholdPerm.ReportsWait
    }
}

// ─── member tiles ───────────────────────────────────────────────────────────────

/** Where a member row sits on the people screen. */
fun memberPlace(status: String?): MemberPlace = when (status) {
    "expired", "removed", "invited" -> MemberPlace.Hidden
    else -> MemberPlace.Active
}

/** The tile's tint — the client's role/staff-kind mapping (default custom). */
fun memberTint(role: String?, staffKind: String?): String {
    // The role is checked before the staff kind, so an owner or member tint ignores staffKind.
    if (role == "owner") return "honey"
    if (role == "member" || role == "guest") return "family"
    return when (staffKind) {
        "housemaid" -> "clean"
        "driver" -> "plumb"
        "guard", "gardener" -> "garden"
        else -> "custom"
    }
}

/** Which permission line a member's row carries: a member reads as family unless a
 *  money permission is known to be off. */
fun canLineOf(
    role: String?,
    staffKind: String?,
    canPay: Boolean?,
    canApprove: Boolean?,
    seesPrices: Boolean?,
): CanLine = when {
    role == "owner" -> CanLine.Owner
    // A null permission counts as on; only an explicit false demotes a member. A demoted member
    // then falls to the staff-kind checks, else Limited.
    role == "member" && canPay != false && canApprove != false && seesPrices != false ->
        CanLine.Family
    staffKind == "housemaid" -> CanLine.Maid
    staffKind == "driver" || staffKind == "guard" || staffKind == "gardener" -> CanLine.Gate
    else -> CanLine.Limited
}

// ─── member role / remove / refuse ─────────────────────────────────────────────

/** A member's current role, for the edit sheet — null for the owner. */
fun joinRoleOf(role: String?, staffKind: String?): JoinRole? = when {
    role == "owner" -> null
    role == "member" -> JoinRole.Family
    staffKind == "housemaid" -> JoinRole.Housemaid
    staffKind == "driver" -> JoinRole.Driver
    staffKind == "guard" -> JoinRole.Guard
    // Any other staff kind, such as `gardener`, falls to the custom role.
    role == "staff" || role == "guest" -> JoinRole.Custom
    else -> null
}

/**
 * The product QR for a waiting invite: the app route for the invitation's code, when the
 * code is present and at most 200 characters long.
 */
fun householdInviteUrl(invitation: HouseholdInvitation): String? =
    invitation.code?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
        ?.let { DeepLink.householdInviteUri(it) }

/**
 * The canonical share text. With a valid invitation code, a copied legacy web URL is the
 * ONLY content ever rewritten: exact code path + whitespace/end-of-string boundary only,
 * so other text and URLs stay as they are. `DeepLink` builds the product URI.
 */
private fun canonicalInviteText(invitation: HouseholdInvitation): String? {
    // Blank text yields null, so shareText falls back to the URI and then the share URL.
    val raw = invitation.whatsappText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A missing, blank or over-200-character code leaves the text exactly as sent.
    val code = invitation.code?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return raw
    // Escaping makes regex metacharacters in the code match literally.
    val legacyPrefix = Regex.escape("https://invites.example/h/$code")
    // The lookbehind needs start-of-text or whitespace before the URL, and the lookahead needs
    // whitespace or end after it. So with code "ab", a URL ending in "/h/ab" followed by a space
    // is rewritten, but one ending in "/h/abc" or "/h/ab." is left as it is.
    val legacyAtBoundary = Regex("(?<!\\S)$legacyPrefix(?=\\s|$)")
    // Every boundary-delimited occurrence is replaced, not only the first.
    return legacyAtBoundary.replace(raw, DeepLink.householdInviteUri(code))
}

/** The share sheet's payload: the invite text, else the product URI, else the share URL. */
fun shareText(invitation: HouseholdInvitation): String? =
    canonicalInviteText(invitation)
        ?: householdInviteUrl(invitation)
        ?: invitation.shareUrl?.trim()?.takeIf { it.isNotEmpty() }

/**
 * One invite-sheet submission, reduced to exactly what a server reply must match before
 * the sheet may show its code: role, language, every permission and the phone.
 */
fun inviteStamp(
    role: JoinRole,
    language: String,
    choices: List<PermChoice>,
    phoneRaw: String = "",
): InviteStamp = InviteStamp(
    role = role.name,
    language = language,
    ons = choices.map { it.on },
    // An invalid optional phone sends no wire field but is still stamped, so it
    // differs from a blank one.
    phone = inviteePhoneE164(phoneRaw) ?: if (phoneRaw.isBlank()) "" else "invalid",
)

/** Whether the invitee may book but bookings still wait for approval. */
fun reportApprovalNoticeRequired(
    invitation: HouseholdInvitation?,
): Boolean = invitation?.canBook == true && invitation.bookNeedsApproval == true

/** The invite sheet's share action: the code it is holding, but only while that code
 *  still belongs to the submission it was generated for. */
fun heldShareText(held: HeldInvite?, current: InviteStamp?): String? {
    if (held == null || current == null) return null
    // The held code is offered only while its stamp equals the sheet's current stamp.
    return if (held.stamp == current) shareText(held.invitation) else null
}

/** The invite sheet's copy action, under the same ownership rule as [heldShareText].
 *  Its payload prefers the encoded product URI over a visible web URL, so copy and QR
 *  represent one route. */
fun heldCopyText(held: HeldInvite?, current: InviteStamp?): String? {
    if (held == null || current == null) return null
    if (held.stamp != current) return null
    val invitation = held.invitation
    // The encoded URI comes first so copy and QR carry the same route.
    return householdInviteUrl(invitation)
        ?: invitation.shareUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: shareText(invitation)
}

/** Does an invite-sheet submission's reply still belong to the sheet it answers?
 *
 *  The stamp is the whole draft; any difference at all suppresses the completion.
 *  @param submitted the stamp handed to the request that just returned
 *  @param current  the sheet's draft right now (null = no open sheet)
 */
fun inviteReplyApplies(submitted: InviteStamp, current: InviteStamp?): Boolean =
    current == submitted

/** The server refusal codes the permission sheet answers itself. */
val PERMISSION_REFUSAL_CODES = setOf(
    "staff_permission_locked",
    "guest_permission_locked",
    "permission_needs_prices",
)

/**
 * The invite sheet's permission toggles for a pending invitation: each known fact is
 * applied to its unlocked row, then the role's locks and the prices dependency are
 * enforced.
 */
fun choicesForPending(
    role: JoinRole,
    canBook: Boolean?,
    canApprove: Boolean?,
    canPay: Boolean?,
    seesPrices: Boolean?,
    opensDoor: Boolean?,
    bookNeedsApproval: Boolean? = null,
): List<PermChoice> {
    // Invite and SeeArrivals have no fact here, so they keep their role default, as does any null
    // fact.
    val known = mapOf(
        HouseholdPerm.Report to canBook,
        HouseholdPerm.Approve to canApprove,
        HouseholdPerm.Pay to canPay,
        HouseholdPerm.SeePrices to seesPrices,
        HouseholdPerm.OpenDoor to opensDoor,
        HouseholdPerm.ReportsWait to bookNeedsApproval,
    )
    return permissionChoices(role).map { choice ->
        val fact = known[choice.perm]
        // Facts only reach unlocked rows; a locked row keeps its role value.
        if (!choice.locked && fact != null) choice.copy(on = fact) else choice
    }.let { enforcedChoices(role, it) }
}

/** Whether a refusal code is one of [PERMISSION_REFUSAL_CODES]. */
fun isPermissionRefusal(code: String?): Boolean = code in PERMISSION_REFUSAL_CODES

fun staffCanReport(canBook: Boolean?): Boolean = canBook == true

/**
 * Map a /join failure from its HTTP status plus the server's error code (when the body
 * was JSON).
 */
fun joinFailure(status: Int, code: String?): String = when {
    // 403 and 404 map regardless of code. A 409 with any other code reads as used, and every other
    // status as failed.
    status == 403 -> "other_number"
    status == 404 -> "unknown"
    status == 409 && code == "invitation_expired" -> "expired"
    status == 409 && code == "already_member" -> "already"
    status == 409 -> "used"
    else -> "failed"
}
