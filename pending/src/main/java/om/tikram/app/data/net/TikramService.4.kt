package om.tikram.app.data.net

import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.data.model.StylePreferences

/**
 * Calls the households, invitations, members and style preferences endpoints
 * through the client and maps the responses into model objects.
 */
class TikramService(
    private val client: TikramClient,
) {
    // Households
    suspend fun household(id: String): Household =
        Household.fromCmf(client.get("households/$id").obj())

    suspend fun inviteMember(householdId: String, body: InviteBody): HouseholdInvitation {
        val response = HouseholdInvitation.fromCmf(client.post("households/$householdId/invitations", body.toCmf()).obj())
        // A mismatch throws only after the POST has been sent, so the caller gets an exception
        // even though the request already went out. A null homeId in the body skips the check and
        // accepts any scope.
        if (body.homeId != null && response.homeId != body.homeId) {
            throw IllegalArgumentException("Invitation response was not scoped to the requested home")
        }
        return response
    }

    suspend fun householdInvitations(householdId: String): List<HouseholdInvitation> =
        client.get("households/$householdId/invitations").list().objects().map { HouseholdInvitation.fromCmf(it) }

    suspend fun cancelInvitation(householdId: String, code: String) {
        client.delete("households/$householdId/invitations/$code")
    }

    /**
     * Invitation endpoints under "invitations/" take only the code, with no household id in the
     * path.
     */
    suspend fun householdInvitation(code: String): HouseholdInvitation =
        HouseholdInvitation.fromCmf(client.get("invitations/$code").obj())

    /**
     * Yields a HouseholdMember rather than the invitation.
     */
    suspend fun acceptInvitation(code: String): HouseholdMember =
        HouseholdMember.fromCmf(client.post("invitations/$code/accept").obj())

    suspend fun declineInvitation(code: String): HouseholdInvitation =
        HouseholdInvitation.fromCmf(client.post("invitations/$code/decline").obj())

    suspend fun patchMember(householdId: String, memberId: String, body: MemberPatch): HouseholdMember =
        HouseholdMember.fromCmf(client.patch("households/$householdId/members/$memberId", body.toCmf()).obj())

    suspend fun removeMember(householdId: String, memberId: String) {
        client.delete("households/$householdId/members/$memberId")
    }

    // Preferences
    suspend fun householdPreferences(id: String): StylePreferences =
        StylePreferences.fromCmf(client.get("households/$id/preferences").obj())

    /**
     * Returns the preferences parsed from the PUT response, not the passed-in style, so callers
     * should use this value.
     */
    suspend fun saveHouseholdPreferences(id: String, style: StylePreferences): StylePreferences =
        StylePreferences.fromCmf(client.put("households/$id/preferences", style.toHouseholdCmf()).obj())

}
