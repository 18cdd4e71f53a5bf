/*
 * Decides whether the viewer may act on a household member or open invitation, and whether a
 * server reply matches what was sent. Each target check first screens the row by home, role and
 * identity. It then turns the row's nullable right flags into a HomeGrantRights and compares that
 * with the viewer's cached HomeRights through homeGrantWithinCallerRights. A missing flag on
 * either side rejects the target instead of being read as false.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.InviteBody

/**
 * Only "owner" and "member" pass; null, "staff", "guest" or any other string yield false.
 */
fun canAdminHomeMembers(role: String?): Boolean = role == "owner" || role == "member"

/**
 * Edit results are accepted only for the exact active member that was edited; this function protects
 * immutable member identity.
 */
fun homeMemberEditReplyMatchesTarget(target: HouseholdMember, reply: HouseholdMember): Boolean =
    target.id == reply.id &&
        target.userId == reply.userId &&
        target.homeId == reply.homeId &&
        target.status == "active" &&
        reply.status == "active" &&
        target.role == reply.role &&
        target.staffKind == reply.staffKind &&
        target.guestUntil == reply.guestUntil

/**
 * The exact non-blank invite codes the current owner/member may target for cancellation. Empty and
 * duplicate codes are excluded.
 */
fun cancellableHomeInvitationCodes(
    viewerRole: String?,
    own: HomeRights?,
    homeId: String,
    invitations: List<HouseholdInvitation>
): Set<String> = invitations.groupBy { it.code }
    .mapNotNull { (code, rows) ->
        code?.takeIf { value ->
            value.isNotBlank() &&
                rows.size == 1 &&
                homeInvitationTargetAllowed(viewerRole, own, homeId, rows.single())
        }
    }
    .toSet()

/** `owner` may grant anything; a `member` may grant only rights it holds itself. */
fun homeGrantWithinCallerRights(role: String?, own: HomeRights?, grant: HomeGrantRights): Boolean {
    // An owner passes before `own` is read, so a null `own` does not block an owner.
    if (role == "owner") return true
    // Every role other than owner or member, and a member with no cached rights, is refused.
    if (role != "member" || own == null) return false
    // Absence of any cached flag can never authorize a grant.
    if (
        own.canBook == null ||
        own.bookNeedsApproval == null ||
        own.canApprove == null ||
        own.canPay == null ||
        own.seesPrices == null ||
        own.opensDoor == null
    ) {
        return false
    }

    // A granted flag is allowed when it is false or the caller holds it as exactly true, so a
    // grant of true against a held null fails.
    fun Boolean.within(held: Boolean?) = !this || held == true
    // An unsupervised booking is an extra capability; the cached supervised flag alone is not proof.
    val unsupervisedBooking = grant.canBook && !grant.bookNeedsApproval
    // Example: a member with canBook=true and bookNeedsApproval=true grants canBook=true with
    // bookNeedsApproval=false; unsupervisedBooking is true but ownUnsupervisedBooking is false, so
    // the grant is refused. The same grant with bookNeedsApproval=true passes.
    val ownUnsupervisedBooking = own.canBook == true && own.bookNeedsApproval == false
    return grant.canBook.within(own.canBook) &&
        unsupervisedBooking.within(ownUnsupervisedBooking) &&
        grant.canApprove.within(own.canApprove) &&
        grant.canPay.within(own.canPay) &&
        grant.seesPrices.within(own.seesPrices) &&
        grant.opensDoor.within(own.opensDoor)
}

/**
 * Returns null as soon as any of the six flags is absent, which makes the target checks reject the
 * member.
 */
fun homeMemberRights(member: HouseholdMember): HomeGrantRights? {
    val canBook = member.canBook ?: return null
    val bookNeedsApproval = member.bookNeedsApproval ?: return null
    val canApprove = member.canApprove ?: return null
    val canPay = member.canPay ?: return null
    val seesPrices = member.seesPrices ?: return null
    val opensDoor = member.opensDoor ?: return null
    return HomeGrantRights(
        canBook,
        bookNeedsApproval,
        canApprove,
        canPay,
        seesPrices,
        opensDoor
    )
}

/**
 * Same all-or-nothing conversion as for members; one null flag yields null.
 */
fun homeInvitationRights(invitation: HouseholdInvitation): HomeGrantRights? {
    val canBook = invitation.canBook ?: return null
    val bookNeedsApproval = invitation.bookNeedsApproval ?: return null
    val canApprove = invitation.canApprove ?: return null
    val canPay = invitation.canPay ?: return null
    val seesPrices = invitation.seesPrices ?: return null
    val opensDoor = invitation.opensDoor ?: return null
    return HomeGrantRights(
        canBook,
        bookNeedsApproval,
        canApprove,
        canPay,
        seesPrices,
        opensDoor
    )
}

/**
 * An invitation with any absent right flag never matches, and the rights must equal the body's six
 * flags exactly, not just fall within them.
 */
fun homeInvitationMatchesRequest(invitation: HouseholdInvitation, body: InviteBody): Boolean {
    val rights = homeInvitationRights(invitation)
    return rights != null &&
        invitation.homeId == body.homeId &&
        invitation.role == body.role &&
        invitation.staffKind == body.staffKind &&
        invitation.inviteePhone == body.inviteePhone &&
        invitation.guestUntil == body.guestUntil &&
        rights == HomeGrantRights(
            body.canBook,
            body.bookNeedsApproval,
            body.canApprove,
            body.canPay,
            body.seesPrices,
            body.opensDoor
        )
}

/** Current-home validation of a member target. */
fun homeMemberTargetAllowed(
    viewerRole: String?,
    own: HomeRights?,
    homeId: String,
    viewerUserId: String?,
    member: HouseholdMember
): Boolean {
    // Blank home, missing viewer id or missing member user id rejects before any comparison.
    if (homeId.isBlank() || viewerUserId.isNullOrBlank() || member.userId.isNullOrBlank()) return false
    // Viewers cannot target themselves, and owner rows are never targetable because "owner" is not
    // in the allowed role set.
    if (
        member.homeId != homeId ||
        member.userId == viewerUserId ||
        member.role !in setOf("member", "staff", "guest")
    ) {
        return false
    }
    // A member row without an id cannot be addressed, so it is refused even when its rights would
    // pass.
    if (member.id.isNullOrBlank()) return false
    val target = homeMemberRights(member) ?: return false
    return homeGrantWithinCallerRights(viewerRole, own, target)
}

/** Current-home validation for an ordinary (non-owner) open invitation. */
fun homeInvitationTargetAllowed(
    viewerRole: String?,
    own: HomeRights?,
    homeId: String,
    invitation: HouseholdInvitation
): Boolean {
    // Only open invitations in the current home for member, staff or guest roles get as far as the
    // rights comparison.
    if (
        homeId.isBlank() ||
        invitation.homeId != homeId ||
        invitation.status != "open" ||
        invitation.role !in setOf("member", "staff", "guest")
    ) {
        return false
    }
    val target = homeInvitationRights(invitation) ?: return false
    return homeGrantWithinCallerRights(viewerRole, own, target)
}
