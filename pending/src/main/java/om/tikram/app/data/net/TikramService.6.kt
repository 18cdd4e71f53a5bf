package om.tikram.app.data.net

import om.tikram.app.data.model.Category
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.HomeMemberIn
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Page

/**
 * Each failed require throws IllegalArgumentException only after the request has reached the
 * server, so the change may already stand even though the caller gets an error.
 */
class TikramService(private val client: TikramClient) {

    suspend fun rooms(homeId: String): List<HomeRoom> =
        client.get("homes/$homeId/rooms").list().objects().map(HomeRoom::fromCmf)

    /**
     * Members of a home. Every member must belong to the requested home,
     * and no non-blank member ID may appear twice.
     */
    suspend fun homeMembers(homeId: String): List<HouseholdMember> {
        val members = client.get("homes/$homeId/members").list().objects().map(HouseholdMember::fromCmf)
        // An empty list passes this check and is returned unchanged.
        require(members.all { it.homeId == homeId }) {
            "Home member response was not scoped to the requested home"
        }
        // Null and blank IDs are left out of this check, so several members without an ID still
        // pass. Two equal non-blank IDs, e.g. "m1" twice, throw.
        require(members.mapNotNull { it.id?.takeUnless(String::isBlank) }.let { ids -> ids.size == ids.distinct().size }) {
            "Home member response contained ambiguous member IDs"
        }
        return members
    }

    suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember {
        val member = HouseholdMember.fromCmf(client.post("homes/$homeId/members", body.toCmf()).obj())
        require(member.homeId == homeId) { "Home member response was not scoped to the requested home" }
        // The returned grant must name the same user that was invited.
        require(member.userId == body.userId) { "Home member response did not match the requested user" }
        // Any status but "invited" throws, so a grant the server reports as already active is
        // rejected instead of returned.
        require(member.status == "invited") { "Home member grant must remain pending until accepted" }
        return member
    }

    suspend fun patchHomeMember(homeId: String, memberId: String, body: HomeMemberPatch): HouseholdMember {
        val member = HouseholdMember.fromCmf(client.patch("homes/$homeId/members/$memberId", body.toCmf()).obj())
        require(member.homeId == homeId) { "Home member response was not scoped to the requested home" }
        // A null ID in the response never equals memberId, so it throws here.
        require(member.id == memberId) { "Home member response did not match the requested member" }
        // Every submitted field must come back unchanged; a role other than
        // staff or guest must not keep a staff kind or guest expiry.
        require((body.role == null || member.role == body.role) && (body.staffKind == null || member.staffKind == body.staffKind) && (body.role == null || body.role == "staff" || member.staffKind == null) && (body.guestUntil == null || member.guestUntil == body.guestUntil) && (body.role == null || body.role == "guest" || member.guestUntil == null) && (body.canBook == null || member.canBook == body.canBook) && (body.bookNeedsApproval == null || member.bookNeedsApproval == body.bookNeedsApproval) && (body.canApprove == null || member.canApprove == body.canApprove) && (body.canPay == null || member.canPay == body.canPay) && (body.seesPrices == null || member.seesPrices == body.seesPrices) && (body.opensDoor == null || member.opensDoor == body.opensDoor)) { "Home member response changed the submitted grant" }
        return member
    }

    suspend fun removeHomeMember(homeId: String, memberId: String) {
        client.delete("homes/$homeId/members/$memberId")
    }

    suspend fun deleteHome(id: String, household: String? = null) {
        client.delete("homes/$id", household)
    }

    suspend fun categories(): List<Category> =
        client.get("catalogue/categories").list().objects().map(Category::fromCmf)

    /** Jobs filtered by `state`. */
    suspend fun jobs(state: String = "active"): Fetched<Page<Job>> =
        fetched(client.get("jobs", mapOf("state" to state), true)) {
            Page.fromCmf(it) { item -> Job.fromCmf(item) }
        }

    suspend fun threads(): List<ChatThread> =
        client.get("threads").list().objects().map(ChatThread::fromCmf)

}
