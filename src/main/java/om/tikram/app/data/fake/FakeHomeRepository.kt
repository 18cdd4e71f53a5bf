/*
 * Serves the household, its homes, rooms, members, invitations, style, history-use choice and jobs
 * from in-memory state. Members and invitations live in this repository; homes, rooms, style,
 * history use and the job live in FakeTikramBackend and are shared with the other fake
 * repositories. Household reads combine the fixture household with the current homes and with only
 * the household-wide members (homeId null); members that carry a homeId are per-home grants. An
 * invitation starts "open" and is then cancelled, accepted or declined by its code, and accepting
 * it adds an active member. The job flows both read the backend's single job and split it by the
 * finished statuses.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.api.TikramApiException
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
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.repo.HomeRepository
import om.tikram.app.data.repo.Remote

/**
 * Fake household side: the Salim household, its homes, rooms and members, its invitations, its
 * style and history-use choices, and the jobs at home, all over [FakeTikramBackend]'s state.
 */
internal class FakeHomeRepository(private val backend: FakeTikramBackend) : HomeRepository {

    /** Members start as the fixture household's; home grants are members carrying a home id. */
    private val members = backend.f.members.toMutableList()

    /** Invitations by code, in the order they were made. */
    private val invitations = linkedMapOf<String, HouseholdInvitation>()

    // Statuses after which a job leaves "active" for "past".
    private val finished = setOf("completed", "cancelled", "closed")

    /**
     * Every household-scoped call goes through this, so a context with no household gets a 404
     * before any state is read.
     */
    private fun householdIdOrThrow(): String =
        backend.activeHouseholdId() ?: throw TikramApiException("not_found", 404, "No household")

    override suspend fun households(): List<HouseholdSummary> = backend.currentMe().households

    override suspend fun household(): Household {
        val id = householdIdOrThrow()
        // Only the fixture household id is served; any other active household id, including one
        // built by createHousehold, gets a 404.
        if (id != FakeFixtures.HOUSEHOLD_ID) throw TikramApiException("not_found", 404, "No household $id")
        // Members are filtered to homeId == null, so home grants never show in the household's
        // member list.
        return backend.f.household.copy(
            homes = backend.fakeHomes.map { it.asViewed() },
            members = members.filter { it.homeId == null },
        )
    }

    /** A home as the active member reads it: with their role and rights on it and the public-pin bound. */
    private fun Home.asViewed(): Home = copy(
        myRole = myRole ?: backend.activeContext.value?.role,
        myRights = myRights ?: backend.fakeHomeRights(id),
        publicMaxM = publicMaxM ?: FAKE_PUBLIC_MAX_M,
    )

    /** One default place at most: a place made default takes the mark from the others. */
    private fun takeDefaultFor(id: String) {
        // This runs after the chosen home is already stored, and it keeps that home's mark.
        // Example: A is the default and B becomes default; B keeps the mark and A loses it.
        backend.fakeHomes.replaceAll { if (it.id != id && it.isDefault) it.copy(isDefault = false) else it }
    }

    override suspend fun categories(): List<Category> = backend.f.categories

    /**
     * The id keeps only the lowercased letters and digits of the name, so "Al Noor 2" gives
     * "hh-alnoor2". The household is returned without being recorded anywhere here.
     */
    override suspend fun createHousehold(name: String): Household = Household(
        id = "hh-${name.lowercase().filter(Char::isLetterOrDigit)}",
        name = name,
        ownerUserId = backend.sessionState.value.userId,
        homes = emptyList(),
        lubanPoints = 0L,
    )

    /**
     * A home with no rooms and an unknown home id both give an empty list rather than a 404.
     */
    override suspend fun rooms(homeId: String): List<HomeRoom> = backend.fakeRooms[homeId].orEmpty()

    override suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom {
        if (backend.fakeHomes.none { it.id == homeId }) throw TikramApiException("not_found", 404, "No home $homeId")
        val rooms = backend.fakeRooms[homeId].orEmpty()
        // Room ids number on from the home's room count. A home-1 that already has two rooms gets
        // "home-1-room-3".
        val room = HomeRoom("$homeId-room-${rooms.size + 1}", kind, label, null, null)
        backend.fakeRooms[homeId] = rooms + room
        return room
    }

    override suspend fun createHome(body: HomeCreateIn, householdId: String?): Home {
        // The id numbers on from the count of homes, so with two homes the new one is "home-3".
        // The householdId argument is not used.
        val home = Home(
            id = "home-${backend.fakeHomes.size + 1}",
            label = body.label,
            type = body.type,
            wilayat = body.wilayat,
            area = body.area,
            landmark = body.landmark,
            gatedCommunity = null,
            counts = emptyMap(),
            healthPct = null,
            nextDue = null,
            lat = body.lat,
            lng = body.lng,
            wayNo = body.wayNo,
            buildingNo = body.buildingNo,
            addressLine = body.addressLine,
            flatNo = body.flatNo,
            pinAccuracyM = body.pinAccuracyM,
            // The first place is the default one whatever the body says.
            isDefault = body.isDefault == true || backend.fakeHomes.isEmpty(),
            kind = body.kind,
            businessName = body.businessName,
            businessType = body.businessType,
            publicPinSet = body.publicLat != null && body.publicLng != null,
            publicLat = body.publicLat,
            publicLng = body.publicLng,
            publicMaxM = FAKE_PUBLIC_MAX_M,
        )
        // The home is added before the default is moved, so takeDefaultFor can find it and keep
        // its mark.
        backend.fakeHomes += home
        if (home.isDefault) takeDefaultFor(home.id)
        return home
    }

    /** Only the fields the patch carries change; the rest stay as they were. */
    override suspend fun updateHome(id: String, body: HomePatchIn, householdId: String?): Home {
        val index = backend.fakeHomes.indexOfFirst { it.id == id }
        if (index < 0) throw TikramApiException("not_found", 404, "No home $id")
        val home = backend.fakeHomes[index]
        // A null field in the patch means "keep". A patch therefore cannot set a field back to
        // null, except the public pin through publicReset.
        val updated = home.copy(
            label = body.label ?: home.label,
            type = body.type ?: home.type,
            wilayat = body.wilayat ?: home.wilayat,
            area = body.area ?: home.area,
            landmark = body.landmark ?: home.landmark,
            wayNo = body.wayNo ?: home.wayNo,
            buildingNo = body.buildingNo ?: home.buildingNo,
            addressLine = body.addressLine ?: home.addressLine,
            flatNo = body.flatNo ?: home.flatNo,
            lat = body.lat ?: home.lat,
            lng = body.lng ?: home.lng,
            pinAccuracyM = body.pinAccuracyM ?: home.pinAccuracyM,
            isDefault = body.isDefault ?: home.isDefault,
            kind = body.kind ?: home.kind,
            businessName = body.businessName ?: home.businessName,
            businessType = body.businessType ?: home.businessType,
            publicLat = if (body.publicReset == true) null else body.publicLat ?: home.publicLat,
            publicLng = if (body.publicReset == true) null else body.publicLng ?: home.publicLng,
            publicPinSet = if (body.publicReset == true) false else body.publicLat != null || home.publicPinSet,
        )
        backend.fakeHomes[index] = updated
        if (updated.isDefault) takeDefaultFor(id)
        return updated
    }

    override suspend fun deleteHome(id: String, householdId: String?) {
        // removeAll returns false when no home matched, and that gives the 404. The home's room
        // list is dropped with it.
        if (!backend.fakeHomes.removeAll { it.id == id }) throw TikramApiException("not_found", 404, "No home $id")
        backend.fakeRooms.remove(id)
    }

    override suspend fun homeMembers(homeId: String): List<HouseholdMember> = members.filter { it.homeId == homeId }

    /** A home grant waits as "invited" until the invitee accepts it. */
    override suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember {
        // The id numbers on from all members, not only this home's. With four members the new
        // grant is "hm-home-1-5". It has no name until it is accepted.
        val member = HouseholdMember(
            id = "hm-$homeId-${members.size + 1}", userId = body.userId, name = null,
            role = body.role, staffKind = body.staffKind, relationLabel = body.relationLabel,
            canBook = body.canBook, canApprove = body.canApprove, canPay = body.canPay,
            seesPrices = body.seesPrices, opensDoor = body.opensDoor, guestUntil = body.guestUntil,
            status = "invited", bookNeedsApproval = body.bookNeedsApproval, homeId = homeId,
        )
        members += member
        return member
    }

    override suspend fun patchHomeMember(homeId: String, memberId: String, body: HomeMemberPatch): HouseholdMember {
        // Both home and id must match. A household-wide member, or a grant on another home, cannot
        // be patched through this path.
        val index = members.indexOfFirst { it.homeId == homeId && it.id == memberId }
        if (index < 0) throw TikramApiException("not_found", 404, "No member $memberId")
        val member = members[index]
        // The role is settled first because staffKind and guestUntil depend on it. Moving a staff
        // member to "guest" drops their staffKind even if the patch sends one.
        val role = body.role ?: member.role
        val updated = member.copy(
            role = role,
            // A staff kind belongs to staff and an expiry to guests; other roles drop them.
            staffKind = if (role == "staff") body.staffKind ?: member.staffKind else null,
            relationLabel = body.relationLabel ?: member.relationLabel,
            canBook = body.canBook ?: member.canBook,
            bookNeedsApproval = body.bookNeedsApproval ?: member.bookNeedsApproval,
            canApprove = body.canApprove ?: member.canApprove,
            canPay = body.canPay ?: member.canPay,
            seesPrices = body.seesPrices ?: member.seesPrices,
            opensDoor = body.opensDoor ?: member.opensDoor,
            guestUntil = if (role == "guest") body.guestUntil ?: member.guestUntil else null,
        )
        members[index] = updated
        return updated
    }

    override suspend fun removeHomeMember(homeId: String, memberId: String) {
        // As with homes, the removeAll result decides between success and a 404.
        if (!members.removeAll { it.homeId == homeId && it.id == memberId }) {
            throw TikramApiException("not_found", 404, "No member $memberId")
        }
    }

    /**
     * Closed invitations stay in the map and are only filtered out here, along with the open
     * invitations of other households.
     */
    override suspend fun invitations(householdId: String): List<HouseholdInvitation> =
        invitations.values.filter { it.householdId == householdId && it.status == "open" }

    override suspend fun inviteMember(householdId: String, body: InviteBody): HouseholdInvitation {
        // Codes count every invitation ever made, closed ones included. After two invitations the
        // next code is "INV-3".
        val code = "INV-${invitations.size + 1}"
        // The household name always comes from the fixture. homeLabel is null when the homeId
        // matches no current home.
        val invitation = HouseholdInvitation(
            code = code, shareUrl = null, whatsappText = null, expiresAt = null,
            household = backend.f.household.name, householdId = householdId, invitedBy = backend.name,
            role = body.role, staffKind = body.staffKind, canBook = body.canBook,
            bookNeedsApproval = body.bookNeedsApproval, canApprove = body.canApprove, canPay = body.canPay,
            seesPrices = body.seesPrices, opensDoor = body.opensDoor, notifyLanguage = body.notifyLanguage,
            inviteePhone = body.inviteePhone, status = "open", homeId = body.homeId,
            homeLabel = body.homeId?.let { id -> backend.fakeHomes.firstOrNull { it.id == id }?.label },
            guestUntil = body.guestUntil,
        )
        invitations[code] = invitation
        return invitation
    }

    override suspend fun cancelInvitation(householdId: String, code: String) {
        // invitation(code) throws for an unknown code, so only an invitation that exists is marked
        // cancelled.
        val invitation = invitation(code)
        invitations[code] = invitation.copy(status = "cancelled")
    }

    /**
     * An unknown code is reported as invitation_expired with a 404, not as not_found.
     */
    override suspend fun invitation(code: String): HouseholdInvitation =
        invitations[code] ?: throw TikramApiException("invitation_expired", 404, "No invitation $code")

    override suspend fun acceptInvitation(code: String): HouseholdMember {
        val invitation = invitation(code)
        invitations[code] = invitation.copy(status = "accepted")
        // The member is the signed-in session user, created as "active" with the invitation's
        // rights and its homeId. That homeId decides whether they join the household list or one
        // home's grants.
        val member = HouseholdMember(
            id = "hm-${members.size + 1}", userId = backend.sessionState.value.userId, name = backend.name,
            role = invitation.role, staffKind = invitation.staffKind, relationLabel = null,
            canBook = invitation.canBook, canApprove = invitation.canApprove, canPay = invitation.canPay,
            seesPrices = invitation.seesPrices, opensDoor = invitation.opensDoor,
            guestUntil = invitation.guestUntil, status = "active",
            bookNeedsApproval = invitation.bookNeedsApproval, notifyLanguage = invitation.notifyLanguage,
            homeId = invitation.homeId,
        )
        members += member
        return member
    }

    /**
     * The declined copy is stored and also returned.
     */
    override suspend fun declineInvitation(code: String): HouseholdInvitation =
        invitation(code).copy(status = "declined").also { invitations[code] = it }

    override suspend fun preferences(): StylePreferences = backend.householdStyle

    /** Each save moves the stored style one version on. */
    override suspend fun savePreferences(style: StylePreferences): StylePreferences =
        style.copy(version = backend.householdStyle.version + 1).also { backend.householdStyle = it }

    /**
     * A household with nothing saved reads as Ask.
     */
    override suspend fun historyUse(): HomeHistoryUse =
        backend.historyUseByHousehold[householdIdOrThrow()] ?: HomeHistoryUse.Ask

    override suspend fun saveHistoryUse(use: HomeHistoryUse): HomeHistoryUse =
        use.also { backend.historyUseByHousehold[householdIdOrThrow()] = it }

    /** The walk-through's job counts once its request has gone out. */
    override fun activeJobs(): Flow<Remote<List<Job>>> = backend.ticking {
        // The backend holds one job. It counts as active only after the round has started or the
        // job has been awarded, while its status is not finished and its jobRef has not been
        // deleted.
        listOf(backend.jobState.value).filter { (backend.roundStarted || backend.awarded) && it.status !in finished }
            .filter { it.jobRef !in backend.deletedJobRefs }
    }

    override fun pastJobs(): Flow<Remote<List<Job>>> = backend.ticking { past() }

    override suspend fun pastJobsOnce(): List<Job> = past()

    /**
     * Past jobs are the backend job once it is finished, plus the fixture's past job. Deleted refs
     * are removed from both.
     */
    private fun past(): List<Job> =
        (listOf(backend.jobState.value).filter { it.status in finished } + backend.f.pastJob7305)
            .filter { it.jobRef !in backend.deletedJobRefs }
}
