package om.tikram.app.data.repo

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.HomeMemberIn
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.data.model.StylePreferences

/** The buyer's homes: households, places, rooms, members, invitations, style and past work. */
interface HomeRepository {
    /**
     * Unlike most members here, this default returns an empty list instead of throwing, so callers
     * must read an empty list as "no households" rather than as a failure.
     */
    suspend fun households(): List<HouseholdSummary> = emptyList()
    /**
     * household() and categories() have no default, so every implementation must supply them.
     */
    suspend fun household(): Household
    suspend fun categories(): List<Category>
    /** Create a household. */
    suspend fun createHousehold(name: String): Household
    /* Places (homes) and their rooms. */
    suspend fun rooms(homeId: String): List<HomeRoom> { throw notSupported("homes/$homeId/rooms") }
    /**
     * Like rooms, this default throws whatever notSupported returns, so it only works where an
     * implementation overrides it; callers must be ready for that exception.
     */
    suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom { throw notSupported("homes/$homeId/rooms") }
    /** Register a place, under [householdId] if one is given. */
    suspend fun createHome(body: HomeCreateIn, householdId: String? = null): Home { throw notSupported("homes") }
    /** Same as [createHome] unless overridden. */
    suspend fun createPlace(body: HomeCreateIn, householdId: String? = null): Home = createHome(body, householdId)
    /**
     * A null householdId means no household was given, matching createHome.
     */
    suspend fun updateHome(id: String, body: HomePatchIn, householdId: String? = null): Home { throw notSupported("homes/$id") }
    suspend fun deleteHome(id: String, householdId: String? = null): Unit { throw notSupported("homes/$id") }
    /* Household members: change or remove. */
    suspend fun patchMember(householdId: String, memberId: String, body: MemberPatch): HouseholdMember { throw notSupported("members") }
    suspend fun removeMember(householdId: String, memberId: String): Unit { throw notSupported("members") }
    /** Per-home sharing over homes/{id}/members. */
    suspend fun homeMembers(homeId: String): List<HouseholdMember> { throw notSupported("homes/$homeId/members") }
    /** Invite someone to a home. */
    suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember { throw notSupported("homes/$homeId/members") }
    /** Update a home member. */
    suspend fun patchHomeMember(homeId: String, memberId: String, body: HomeMemberPatch): HouseholdMember { throw notSupported("homes/$homeId/members/$memberId") }
    /** Remove a member from a home. */
    suspend fun removeHomeMember(homeId: String, memberId: String): Unit { throw notSupported("homes/$homeId/members/$memberId") }
    /* Household style preferences. */
    suspend fun preferences(): StylePreferences { throw notSupported("household preferences") }
    suspend fun savePreferences(style: StylePreferences): StylePreferences { throw notSupported("household preferences") }
    /* Use of past work; defaults to [HomeHistoryUse.Ask]. */
    suspend fun historyUse(): HomeHistoryUse { return HomeHistoryUse.Ask }
    /**
     * historyUse has a non-throwing default of Ask, but saving throws unless overridden, so a read
     * can succeed where a write fails, and reads still return Ask after a failed save.
     */
    suspend fun saveHistoryUse(use: HomeHistoryUse): HomeHistoryUse { throw notSupported("history-use") }
    /**
     * pastJobs and activeJobs have no default and must be implemented; pastJobsOnce does have one,
     * returning an empty list.
     */
    fun pastJobs(): Flow<Remote<List<Job>>>
    fun activeJobs(): Flow<Remote<List<Job>>>
    /** One-shot (non-Flow) read of past jobs; empty by default. */
    suspend fun pastJobsOnce(): List<Job> = emptyList()
    /* Household invitations, and the code-based round the invitee acts on. */
    suspend fun invitations(householdId: String): List<HouseholdInvitation> { throw notSupported("invitations") }
    suspend fun inviteMember(householdId: String, body: InviteBody): HouseholdInvitation { throw notSupported("invitations") }
    /**
     * The household side keys on both the household id and the code.
     */
    suspend fun cancelInvitation(householdId: String, code: String): Unit { throw notSupported("invitations") }
    /**
     * The invitee side keys on the code alone, with no household id.
     */
    suspend fun invitation(code: String): HouseholdInvitation { throw notSupported("invitations") }
    suspend fun acceptInvitation(code: String): HouseholdMember { throw notSupported("invitations") }
    suspend fun declineInvitation(code: String): HouseholdInvitation { throw notSupported("invitations") }
}
