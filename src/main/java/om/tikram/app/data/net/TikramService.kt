/*
 * Maps the app's remote calls onto one shared TikramClient: each suspend method builds a resource
 * path, plus an optional query map, CMF body, idempotency key, expected version or household
 * scope, then makes one client call and decodes the reply with the matching model's fromCmf.
 * Replies arrive in three shapes: a single object (obj()), a bare list (list().objects()), or an
 * object whose "items" or "statements" field holds the rows. Conditional GETs come back wrapped in
 * Fetched, whose flag is false when the client reports the cached reply as not modified. Several
 * writes compare the reply with the request and throw on a mismatch. Invite rounds and leads are
 * also given the time their reply was received.
 */
package om.tikram.app.data.net

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ApprovalDecisionIn
import om.tikram.app.data.model.ArrivalIn
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.AssignIn
import om.tikram.app.data.model.Award
import om.tikram.app.data.model.AwardIn
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderDecisionIn
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.ClientMeta
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.ConsentIn
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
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
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteRoundIn
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.KashifBookingIn
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.MePatchIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUpload
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferIn
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.model.OtpRequestIn
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.OtpVerifyIn
import om.tikram.app.data.model.Page
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PaymentMethodIn
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.PinResetCodeIn
import om.tikram.app.data.model.PinResetCompletionIn
import om.tikram.app.data.model.PinResetDecisionIn
import om.tikram.app.data.model.PinResetGrant
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.ProToday
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.RatingsIn
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.RepeatPage
import om.tikram.app.data.model.ReviewPage
import om.tikram.app.data.model.SafetyAckIn
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.TechnicianEventIn
import om.tikram.app.data.model.TechnicianEventOut
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.TipIn
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.model.UserContext
import om.tikram.app.feature.home.StaffPhoneReplacement

/**
 * Holds no state apart from the client, so every method's behaviour depends only on its arguments
 * and that client. With no argument, each service builds its own TikramClient.
 */
class TikramService(val client: TikramClient = TikramClient()) {
    /**
     * ClientMeta is built from the body object together with the response's minClient and
     * latestClient values, so both the body and those two response fields shape the result.
     */
    suspend fun clientMeta(): ClientMeta = client.get("meta/client")
        .let { response ->
            ClientMeta.fromCmf(
                obj = response.obj(),
                minHeader = response.minClient,
                latestHeader = response.latestClient,
            )
        }

    // Wraps the mapped body; a "not modified" reply counts as unchanged.
    private fun <T> CmfResponse.fetched(map: (CmfObject) -> T): Fetched<T> =
        Fetched(map(obj()), !notModified)

    /**
     * Returns the OtpSent decoded from the reply object. verifyOtp below posts the code to
     * auth/verify and returns a Session instead.
     */
    suspend fun sendOtp(body: OtpRequestIn): OtpSent =
        OtpSent.fromCmf(client.post("auth/otp", body.toCmf()).obj())

    suspend fun verifyOtp(body: OtpVerifyIn): Session =
        Session.fromCmf(client.post("auth/verify", body.toCmf()).obj())

    /**
     * Posts with no body and ignores the reply, so nothing is decoded. Any exception raised by the
     * client still reaches the caller.
     */
    suspend fun signOut() {
        client.post("auth/sign-out")
    }

    /**
     * Sends the registration as a CMF body and decodes the DeviceStatus from the reply object.
     */
    suspend fun registerDevice(body: DeviceRegistrationIn): DeviceStatus =
        DeviceStatus.fromCmf(client.post("devices", body.toCmf()).obj())

    /**
     * Creates a replacement record. The id it returns is the one deviceReplacement reads back and
     * decideDeviceReplacement acts on, because all three use the devices/replacements path.
     */
    suspend fun registerDeviceReplacement(body: DeviceRegistrationIn): DeviceReplacement =
        DeviceReplacement.fromCmf(
            client.post("devices/replacements", body.toCmf()).obj(),
        )

    suspend fun deviceReplacement(id: String): DeviceReplacement =
        DeviceReplacement.fromCmf(client.get("devices/replacements/$id").obj())

    /**
     * Unlike the bare-list endpoints, this reply is an object, and the rows sit in its "items"
     * field. Each row is decoded as a StaffPhoneApproval.
     */
    suspend fun staffPhoneApprovals(): List<StaffPhoneApproval> =
        client.get("devices/replacement-approvals")
            .obj()
            .objects("items") { StaffPhoneApproval.fromCmf(it) }

    /**
     * The body has a single "decision" field. StaffPhoneReplacement.decision turns the boolean
     * into its wire value, so that mapping lives there and not here.
     */
    suspend fun decideDeviceReplacement(id: String, allow: Boolean): DeviceReplacement =
        DeviceReplacement.fromCmf(
            client.post(
                "devices/replacements/$id/decide",
                cmfObject { put("decision", StaffPhoneReplacement.decision(allow)) },
            ).obj(),
        )

    /**
     * Only the "challenge" string of the reply object is returned, read with reqString. Any other
     * fields in the reply are dropped.
     */
    suspend fun deviceChallenge(): String =
        client.post("devices/challenge")
            .obj()
            .reqString("challenge")

    /**
     * Fetches the current user's Me record, the same type that patchMe and assumePersona return.
     */
    suspend fun me(): Me = Me.fromCmf(client.get("me").obj())

    /**
     * The ops lists here, safety reports, concerns and frozen payouts, all read their rows from an
     * "items" field and not from a bare list.
     */
    suspend fun opsSafetyReports(): List<OpsSafetyReport> =
        client.get("ops/safety-reports").obj().objects("items") { OpsSafetyReport.fromCmf(it) }

    suspend fun opsConcerns(): List<OpsConcern> =
        client.get("ops/concerns").obj().objects("items") { OpsConcern.fromCmf(it) }

    suspend fun opsFrozenPayouts(): List<OpsFrozenPayout> =
        client.get("ops/frozen-payouts").obj().objects("items") { OpsFrozenPayout.fromCmf(it) }

    /**
     * A POST with no body. The case id goes only in the path, and the reply object is decoded as
     * the case contact.
     */
    suspend fun opsConcernContact(id: String): OpsCaseContact =
        OpsCaseContact.fromCmf(client.post("ops/concerns/$id/contact").obj())

    // ---------- PIN reset ----------

    suspend fun startPinReset(): PinReset =
        PinReset.fromCmf(client.post("pin-resets").obj())

    /**
     * Each PIN-reset step below is addressed by the case id in the path and returns the case's
     * current PinReset, so callers can redraw from the reply after every step.
     */
    suspend fun pinReset(id: String): PinReset =
        PinReset.fromCmf(client.get("pin-resets/$id").obj())

    /**
     * Asks for the phone code again. verifyPinResetPhone then posts the code the user entered.
     */
    suspend fun resendPinResetPhoneCode(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/phone-code").obj())

    /**
     * The code travels in a PinResetCodeIn body. The email check further down uses the same body
     * type.
     */
    suspend fun verifyPinResetPhone(id: String, body: PinResetCodeIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/phone", body.toCmf()).obj())

    /**
     * Asks for an email code for the same case. verifyPinResetEmail then submits it to the email
     * path.
     */
    suspend fun sendPinResetEmailCode(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/email-code").obj())

    /**
     * Posts the entered email code and returns the case as the server now sees it.
     */
    suspend fun verifyPinResetEmail(id: String, body: PinResetCodeIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/email", body.toCmf()).obj())

    // --- PIN-reset flow ------------------------------------------------------------------

    /** Lock a PIN-reset case; returns the server-provided case id. */
    suspend fun lockPinReset(id: String): String =
        client.post("pin-resets/$id/lock").obj().reqString("case_id")

    /** Acknowledge a PIN-reset case. */
    suspend fun acknowledgePinReset(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/acknowledge").obj())

    /**
     * A POST with no body. The case state after cancelling comes back as a PinReset.
     */
    suspend fun cancelPinReset(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/cancel").obj())

    /** Fetch the challenge for a PIN-reset case. */
    suspend fun pinResetChallenge(id: String): String =
        client.post("pin-resets/$id/challenge").obj().reqString("challenge")

    /** Complete a PIN-reset case; returns the resulting grant. */
    suspend fun completePinReset(id: String, body: PinResetCompletionIn): PinResetGrant =
        PinResetGrant.fromCmf(client.post("pin-resets/$id/complete", body.toCmf()).obj())

    /**
     * Staff-facing list. The rows come from the reply's "items" field.
     */
    suspend fun pinResetApprovals(): List<PinResetApproval> =
        client.get("pin-reset-approvals").obj().objects("items") { PinResetApproval.fromCmf(it) }

    /**
     * The decision is sent as a PinResetDecisionIn body to the case's decide path, and the updated
     * case comes back.
     */
    suspend fun decidePinReset(id: String, body: PinResetDecisionIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/decide", body.toCmf()).obj())

    // --- Me / consent / dev --------------------------------------------------------------

    suspend fun patchMe(body: MePatchIn): Me =
        Me.fromCmf(client.patch("me", body.toCmf()).obj())

    /**
     * Posts a ConsentIn to me/consents and returns the stored Consent.
     */
    suspend fun setConsent(body: ConsentIn): Consent =
        Consent.fromCmf(client.post("me/consents", body.toCmf()).obj())

    /** Dev: switch to the given persona. */
    suspend fun assumePersona(persona: String): Me =
        Me.fromCmf(client.post("dev/personas/$persona/assume").obj())

    // Households
    suspend fun household(id: String): Household =
        Household.fromCmf(client.get("households/$id").obj())

    /**
     * Sends the invitation and then checks its scope. The check runs only when the request named a
     * home.
     */
    suspend fun inviteMember(householdId: String, body: InviteBody): HouseholdInvitation {
        // The reply object is decoded before any check, so a malformed reply fails here, ahead of
        // the scope test.
        val response = HouseholdInvitation.fromCmf(client.post("households/$householdId/invitations", body.toCmf()).obj())
        // Example: body.homeId "h1" with a reply homeId of "h2" throws, and so does a reply homeId
        // of null. A null body.homeId skips the test entirely.
        if (body.homeId != null && response.homeId != body.homeId) {
            // Throws IllegalArgumentException directly, the same exception Kotlin's require would
            // raise.
            throw IllegalArgumentException("Invitation response was not scoped to the requested home")
        }
        return response
    }

    /**
     * This endpoint answers with a bare list, not an "items" object, so every element is decoded
     * as a HouseholdInvitation.
     */
    suspend fun householdInvitations(householdId: String): List<HouseholdInvitation> =
        client.get("households/$householdId/invitations").list().objects().map { HouseholdInvitation.fromCmf(it) }

    /**
     * Deletes by household id and invitation code. Nothing is returned.
     */
    suspend fun cancelInvitation(householdId: String, code: String) {
        client.delete("households/$householdId/invitations/$code")
    }

    /**
     * The lookup uses only the code, with no household in the path, so a holder of the code can
     * read the invitation.
     */
    suspend fun householdInvitation(code: String): HouseholdInvitation =
        HouseholdInvitation.fromCmf(client.get("invitations/$code").obj())

    /**
     * Accepting returns the new HouseholdMember. Declining, below, returns the invitation instead.
     */
    suspend fun acceptInvitation(code: String): HouseholdMember =
        HouseholdMember.fromCmf(client.post("invitations/$code/accept").obj())

    suspend fun declineInvitation(code: String): HouseholdInvitation =
        HouseholdInvitation.fromCmf(client.post("invitations/$code/decline").obj())

    /**
     * Sends a partial MemberPatch and returns the member as stored.
     */
    suspend fun patchMember(householdId: String, memberId: String, body: MemberPatch): HouseholdMember =
        HouseholdMember.fromCmf(client.patch("households/$householdId/members/$memberId", body.toCmf()).obj())

    /**
     * Removes the member at households/{id}/members/{memberId}. Nothing is returned.
     */
    suspend fun removeMember(householdId: String, memberId: String) {
        client.delete("households/$householdId/members/$memberId")
    }

    // Preferences
    suspend fun householdPreferences(id: String): StylePreferences =
        StylePreferences.fromCmf(client.get("households/$id/preferences").obj())

    /**
     * Encodes the style with toHouseholdCmf. saveJobPreferences encodes the same StylePreferences
     * type with toJobCmf, so the two endpoints receive different encodings.
     */
    suspend fun saveHouseholdPreferences(id: String, style: StylePreferences): StylePreferences =
        StylePreferences.fromCmf(client.put("households/$id/preferences", style.toHouseholdCmf()).obj())

    // ── History ────────────────────────────────────────────────────────────
    /** The household's [HomeHistoryUse] opt-ins. */
    suspend fun historyUse(id: String): HomeHistoryUse =
        HomeHistory.parseUse(client.get("households/$id/history-use").obj().string("use"))

    /** Save the household's [HomeHistoryUse] opt-ins; returns the stored value. */
    suspend fun saveHistoryUse(id: String, use: HomeHistoryUse): HomeHistoryUse {
        // HomeHistory.wire converts the opt-ins to their wire value under the single field "use".
        val body = cmfObject { put("use", HomeHistory.wire(use)) }
        // The reply's "use" string goes back through HomeHistory.parseUse, so the caller gets what
        // the server stored, which may differ from what was sent.
        return HomeHistory.parseUse(client.put("households/$id/history-use", body).obj().string("use"))
    }

    /** Resolve the history look for one template subfolder ([category]/[leaf]). */
    suspend fun homeHistory(specId: String, category: String, leaf: String): HomeHistoryLook =
        HomeHistory.fromCmf(
            client.get(
                "job-specs/$specId/home-history",
                mapOf("category" to category, "leaf" to leaf),
            ).obj(),
            specId,
        )

    /** Posts [body] to the spec's home-history endpoint and parses the returned look. */
    suspend fun postHomeHistory(specId: String, body: CmfObject): HomeHistoryLook =
        HomeHistory.fromCmf(
            client.post("job-specs/$specId/home-history", body).obj(),
            specId,
        )

    /** Create a household named [name]. */
    suspend fun createHousehold(name: String): Household {
        // The body holds only the name. No household id or other fields are sent.
        val body = cmfObject { put("name", name) }
        // The new Household is decoded from the reply object.
        return Household.fromCmf(client.post("households", body).obj())
    }

    /** Declare a home from a [HomeCreateIn], optionally scoped to [household]. */
    suspend fun createHome(body: HomeCreateIn, household: String? = null): Home =
        Home.fromCmf(client.post("homes", body.toCmf(), household = household).obj())

    /** Partial home update. */
    suspend fun updateHome(id: String, body: HomePatchIn, household: String? = null): Home =
        Home.fromCmf(client.patch("homes/$id", body.toCmf(), household).obj())

    /** Add a room `(kind, label)` pair; returns the created [HomeRoom]. */
    suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom {
        // Wraps the single (kind, label) pair in a one-element "rooms" list. The lambda
        // destructures each pair into an object with "kind" and "label" fields.
        val body = cmfObject {
            putList("rooms", listOf(kind to label)) { (k, l) ->
                cmfObject { put("kind", k); put("label", l) }
            }
        }

        // The rooms endpoint answers with a list even for a single added room.
        val rows = client.post("homes/$homeId/rooms", body).list()
        // Only the first decoded row is returned. Kotlin's first() throws NoSuchElementException
        // if the reply list is empty.
        return rows.objects().map { HomeRoom.fromCmf(it) }.first()
    }

    /**
     * Decodes each element of the bare-list reply with HomeRoom.fromCmf.
     */
    suspend fun rooms(homeId: String): List<HomeRoom> =
        client.get("homes/$homeId/rooms").list().objects().map(HomeRoom::fromCmf)

    /**
     * Members of a home. Every member must belong to the requested home,
     * and no non-blank member ID may appear twice.
     */
    suspend fun homeMembers(homeId: String): List<HouseholdMember> {
        // All members are decoded before either check runs, so a row that fails to decode throws
        // ahead of the scope checks.
        val members = client.get("homes/$homeId/members").list().objects().map(HouseholdMember::fromCmf)
        // Kotlin's require throws IllegalArgumentException. An empty list passes, because all() is
        // true when there are no elements.
        require(members.all { it.homeId == homeId }) {
            "Home member response was not scoped to the requested home"
        }
        // Null and blank ids are left out before counting. Example: ids ["a", "", null, "b"] pass,
        // while ["a", "b", "a"] gives 3 ids but 2 distinct, and fails.
        require(members.mapNotNull { it.id?.takeUnless(String::isBlank) }.let { ids -> ids.size == ids.distinct().size }) {
            "Home member response contained ambiguous member IDs"
        }
        return members
    }

    /**
     * Checks that the reply is for the requested home and user, and that it is still pending.
     */
    suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember {
        // The new grant comes back as a HouseholdMember decoded from the reply object.
        val member = HouseholdMember.fromCmf(client.post("homes/$homeId/members", body.toCmf()).obj())
        // Each failed require throws IllegalArgumentException, so the caller never receives a
        // member that fails these checks.
        require(member.homeId == homeId) { "Home member response was not scoped to the requested home" }
        require(member.userId == body.userId) { "Home member response did not match the requested user" }
        // Only the exact status string "invited" is accepted. Any other status, including a
        // granted one, throws.
        require(member.status == "invited") { "Home member grant must remain pending until accepted" }
        return member
    }

    /**
     * Besides home and member id, the long check compares every non-null field of the patch with
     * the reply. Example: body.role "owner" requires the reply's staffKind and guestUntil to be
     * null. body.role "staff" allows a staffKind. A body with role null skips both role-dependent
     * tests.
     */
    suspend fun patchHomeMember(homeId: String, memberId: String, body: HomeMemberPatch): HouseholdMember {
        // The patch is sent first. The checks that follow only decide whether the decoded reply is
        // returned or an exception is thrown.
        val member = HouseholdMember.fromCmf(client.patch("homes/$homeId/members/$memberId", body.toCmf()).obj())
        require(member.homeId == homeId) { "Home member response was not scoped to the requested home" }
        // Compared with the path's memberId, so a reply for a different member is rejected even if
        // it belongs to the same home.
        require(member.id == memberId) { "Home member response did not match the requested member" }
        // Every submitted field must come back unchanged; a role other than
        // staff or guest must not keep a staff kind or guest expiry.
        require((body.role == null || member.role == body.role) && (body.staffKind == null || member.staffKind == body.staffKind) && (body.role == null || body.role == "staff" || member.staffKind == null) && (body.guestUntil == null || member.guestUntil == body.guestUntil) && (body.role == null || body.role == "guest" || member.guestUntil == null) && (body.canBook == null || member.canBook == body.canBook) && (body.bookNeedsApproval == null || member.bookNeedsApproval == body.bookNeedsApproval) && (body.canApprove == null || member.canApprove == body.canApprove) && (body.canPay == null || member.canPay == body.canPay) && (body.seesPrices == null || member.seesPrices == body.seesPrices) && (body.opensDoor == null || member.opensDoor == body.opensDoor)) { "Home member response changed the submitted grant" }
        return member
    }

    /**
     * Deletes the member at homes/{homeId}/members/{memberId}. No reply is read.
     */
    suspend fun removeHomeMember(homeId: String, memberId: String) {
        client.delete("homes/$homeId/members/$memberId")
    }

    /**
     * The optional household is passed to the client along with the path. createHome and
     * updateHome pass it the same way.
     */
    suspend fun deleteHome(id: String, household: String? = null) {
        client.delete("homes/$id", household)
    }

    /**
     * The catalogue arrives as a bare list of categories.
     */
    suspend fun categories(): List<Category> =
        client.get("catalogue/categories").list().objects().map(Category::fromCmf)

    /** Jobs filtered by `state`. */
    suspend fun jobs(state: String = "active"): Fetched<Page<Job>> =
        client.get("jobs", mapOf("state" to state), true).fetched {
            // Page.fromCmf takes a mapper for the items, so each item in the page becomes a Job.
            // The fetched helper adds the changed flag.
            Page.fromCmf(it) { item -> Job.fromCmf(item) }
        }

    /**
     * Lists all threads. openThreads adds the query state=open to the same path.
     */
    suspend fun threads(): List<ChatThread> =
        client.get("threads").list().objects().map(ChatThread::fromCmf)

    /** GET /threads?state=open */
    suspend fun openThreads(): List<ChatThread> =
        client.get("threads", query = mapOf("state" to "open"))
            .list().objects().map { ChatThread.fromCmf(it) }

    /** POST /threads/{id}/dismiss */
    suspend fun dismissThread(id: String) {
        // Posts with no body at all.
        client.post("threads/$id/dismiss")
    }

    /** POST /threads/{id}/customer-delete with an empty body. */
    suspend fun customerDeleteThread(id: String) {
        // Sends an empty CMF object and not null, unlike dismissThread.
        client.post("threads/$id/customer-delete", cmfObject {})
    }

    /** POST /threads, optionally scoped to a home. */
    suspend fun openRequestThread(homeId: String? = null): ChatThread =
        ChatThread.fromCmf(
            client.post("threads", homeId?.let { cmfObject { put("home_id", it) } }).obj(),
        )

    /** GET /jobs/{ref}/thread */
    suspend fun jobThread(jobRef: String): ChatThread =
        ChatThread.fromCmf(client.get("jobs/$jobRef/thread").obj())

    /** POST /media/uploads */
    suspend fun startUpload(body: MediaUploadIn): MediaUpload =
        MediaUpload.fromCmf(client.post("media/uploads", body.toCmf()).obj())

    /** POST /media/{id}/complete */
    suspend fun completeUpload(mediaId: String, body: MediaCompleteIn): Media =
        Media.fromCmf(client.post("media/$mediaId/complete", body.toCmf()).obj())

    /** POST /threads/{id}/messages */
    suspend fun sendMessage(threadId: String, body: MessageIn): MessageAccepted =
        MessageAccepted.fromCmf(client.post("threads/$threadId/messages", body.toCmf()).obj())

    /** GET /messages/{id}/transcript */
    suspend fun transcript(messageId: String): Transcript =
        Transcript.fromCmf(client.get("messages/$messageId/transcript").obj())

    /** PATCH /messages/{id}/transcript */
    suspend fun fixTranscript(messageId: String, correctedText: String): Transcript =
        Transcript.fromCmf(
            client.patch(
                "messages/$messageId/transcript",
                cmfObject { put("corrected_text", correctedText) },
            ).obj(),
        )

    // ── Messages ──────────────────────────────────────────────────────────────

    /**
     * GET threads/{id}/messages
     *
     * [afterSeq] and [beforeSeq] select messages after or before a sequence number;
     * [waitS] is only sent when it is positive.
     */
    suspend fun messages(
        threadId: String,
        afterSeq: Long? = null,
        waitS: Int = 0,
        limit: Int? = null,
        beforeSeq: Long? = null,
    ): MessagePage {
        // Unset arguments stay null in the query map. Example: waitS 0 maps "wait_s" to null, the
        // same as an absent afterSeq, while waitS 20 maps it to 20.
        val q = mapOf(
            "after_seq" to afterSeq,
            "before_seq" to beforeSeq,
            "wait_s" to waitS.takeIf { it > 0 },
            "limit" to limit,
        )
        // The thread id goes in the path. All paging and waiting options travel in the query map.
        return MessagePage.fromCmf(client.get("threads/$threadId/messages", q).obj())
    }

    // ── Concierge ─────────────────────────────────────────────────────────────

    /** GET concierge/turns/{id} */
    suspend fun conciergeTurn(id: String): ConciergeTurn =
        ConciergeTurn.fromCmf(client.get("concierge/turns/$id").obj())

    // ── Questions ─────────────────────────────────────────────────────────────

    /** GET question-asks/{id} */
    suspend fun questionAsk(id: String): QuestionAsk =
        QuestionAsk.fromCmf(client.get("question-asks/$id").obj())

    // ── Safety ────────────────────────────────────────────────────────────────

    /** POST safety-events/{id}/ack */
    suspend fun ackSafety(id: String, body: SafetyAckIn): SafetyEvent =
        SafetyEvent.fromCmf(client.post("safety-events/$id/ack", body.toCmf()).obj())

    // ── Job specs ─────────────────────────────────────────────────────────────

    /** GET job-specs/{id} */
    suspend fun jobSpec(id: String): JobSpec =
        JobSpec.fromCmf(client.get("job-specs/$id").obj())

    /** PUT job-specs/{id}/location, passing the selection's expected version */
    suspend fun saveJobLocation(id: String, selection: JobLocationSelection): JobSpec =
        JobSpec.fromCmf(
            client.put(
                "job-specs/$id/location",
                selection.toCmf(),
                selection.expectedVersion.toLong(),
            ).obj()
        )

    /** PUT job-specs/{id}/preferences */
    suspend fun saveJobPreferences(id: String, style: StylePreferences): StylePreferences =
        StylePreferences.fromCmf(
            client.put("job-specs/$id/preferences", style.toJobCmf()).obj()
        )

    // ── Media ─────────────────────────────────────────────────────────────────

    /** GET media/{id} */
    suspend fun media(id: String): Media =
        Media.fromCmf(client.get("media/$id").obj())

    // ── Price cards ───────────────────────────────────────────────────────────

    /** GET job-specs/{id}/price-cards, returned as a list */
    suspend fun priceCards(jobSpecId: String): List<PriceCard> {
        // The price cards arrive as a bare list, and each is decoded into a PriceCard.
        val v = client.get("job-specs/$jobSpecId/price-cards")
        return v.list().objects().map { PriceCard.fromCmf(it) }
    }

    /**
     * The caller supplies the idempotency key. The round is stamped with the reply's
     * receivedElapsedRealtimeMs, so its timing is measured from when this reply arrived.
     */
    suspend fun startInviteRound(jobSpecId: String, body: InviteRoundIn, idempotencyKey: String): InviteRound {
        val r = client.post("job-specs/$jobSpecId/invite-rounds", body.toCmf(), idempotencyKey = idempotencyKey)
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    /**
     * Unlike the round calls, InviteTiming is decoded without a receive-time stamp.
     */
    suspend fun inviteTiming(jobSpecId: String): InviteTiming {
        val r = client.get("job-specs/$jobSpecId/invite-timing")
        return InviteTiming.fromCmf(r.obj())
    }

    /**
     * A POST with no body. The updated round is stamped with its reply's receive time.
     */
    suspend fun sendRoundNow(roundId: String): InviteRound {
        val r = client.post("invite-rounds/$roundId/send-now")
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    /**
     * A conditional GET. The round is decoded and stamped even when the reply is not modified, and
     * the flag records whether it changed.
     */
    suspend fun inviteRound(id: String): Fetched<InviteRound> {
        val r = client.get("invite-rounds/$id", conditional = true)
        // changed is false only when the cached GET reported not-modified.
        return Fetched(InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs), changed = !r.notModified)
    }

    /**
     * Declares CmfSchemaException for callers written in Java. In Kotlin the annotation changes
     * nothing.
     */
    @Throws(CmfSchemaException::class)
    suspend fun customerRoundDetail(roundId: String, cursor: String? = null, limit: Int = 25): CustomerRoundDetail {
        // Checked before any request is made. Example: limit 0 or 51 throws
        // IllegalArgumentException, while 25, the default, passes.
        require(limit in 1..50)
        // cursor is null on the first page, so the map then holds a null value for it.
        val q = mapOf("limit" to limit, "cursor" to cursor)
        val r = client.get("invite-rounds/$roundId/customer-detail", q)
        return CustomerRoundDetail.fromCmf(r.obj())
    }

    /**
     * Validates the attempt, then posts it with its clientRequestId as the idempotency key and its
     * expectedWaitRevision, so the same attempt always carries the same key.
     */
    suspend fun tryAgain(roundId: String, attempt: NoInviteTryAgainAttempt): InviteRound {
        // validate() runs before the request, so an attempt it rejects never reaches the client.
        attempt.validate()
        val r = client.post(
            path = "invite-rounds/$roundId/try-again",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        // The round is stamped with the time this reply was received.
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    /**
     * Has the same shape as tryAgain, but takes a wait id and an NoInviteExpiryAttempt, and posts
     * to the keep-waiting path.
     */
    suspend fun keepWaiting(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound {
        attempt.validate()
        val r = client.post(
            path = "no-invite-waits/$waitId/keep-waiting",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        // The round is stamped with the time this reply was received.
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    /**
     * Has the same validation and key handling as keepWaiting. Only the close-request path
     * differs.
     */
    suspend fun closeNoInviteRequest(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound {
        attempt.validate()
        val r = client.post(
            path = "no-invite-waits/$waitId/close-request",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        // The round is stamped with the time this reply was received.
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    /** The invite rounds of a job, stamped with the reply's receive time. */
    suspend fun jobInviteRounds(jobId: String): List<InviteRound> =
        client.get("jobs/$jobId/invite-rounds").let { r -> r.list().objects().map { InviteRound.fromCmf(it, r.receivedElapsedRealtimeMs) } }

    // ---- Payments -------------------------------------------------------
    suspend fun paymentMethods(): List<PaymentMethod> =
        client.get("me/payment-methods").list().objects().map(PaymentMethod::fromCmf)

    // ---- Reviews --------------------------------------------------------
    suspend fun technicianReviews(
        id: String, cursor: String?, limit: Int, category: String?,
    ): ReviewPage {
        // Rejects a limit outside 1 to 50 before any request, the same range customerRoundDetail
        // enforces.
        require(limit in 1..50)
        // The explicit <String, Any?> type lets null cursor and category values sit next to the
        // Int limit.
        val q = mapOf<String, Any?>("cursor" to cursor, "limit" to limit, "category" to category)
        return ReviewPage.fromCmf(client.get("technicians/$id/reviews", q).obj())
    }

    /** Create the setup intent for a new payment method. */
    suspend fun setupPaymentMethod(idempotencyKey: String): PspAction =
        PspAction.fromCmf(client.post("me/payment-methods/setup", null, idempotencyKey).obj())
    /** Persist a payment method. */
    suspend fun savePaymentMethod(body: PaymentMethodIn, idempotencyKey: String): PaymentMethod =
        PaymentMethod.fromCmf(client.post("me/payment-methods", body.toCmf(), idempotencyKey).obj())

    /**
     * Award an Offer. Idempotent: `body.clientAwardId` is the idempotency key.
     */
    suspend fun award(offerId: String, body: AwardIn): Award =
        Award.fromCmf(client.post("offers/$offerId/award", body.toCmf(), body.clientAwardId).obj())

    // ---- Kashif booking -------------------------------------------------
    /** Book a Kashif job for a job spec; `body.clientBookingId` is the idempotency key. */
    suspend fun bookKashif(jobSpecId: String, body: KashifBookingIn): Award =
        Award.fromCmf(client.post("job-specs/$jobSpecId/kashif-bookings", body.toCmf(), body.clientBookingId).obj())

    /**
     * Unlike the other calls here, this request is conditional, and its reply is wrapped in
     * Fetched instead of being returned as a bare Job.
     */
    suspend fun job(id: String): Fetched<Job> =
        client.get("jobs/$id", conditional = true).fetched(Job::fromCmf)

    // ---- Cancellation ---------------------------------------------------
    suspend fun cancellationQuote(id: String): CancellationQuote =
        CancellationQuote.fromCmf(client.get("jobs/$id/cancellation-quote").obj())

  /**
   * A conditional fetch. The two server-date fields are copied from the reply onto the decoded
   * Tracking, so they describe this reply and not whatever the body contained.
   */
  suspend fun tracking(id: String): Fetched<Tracking> {
    val reply = client.get("jobs/$id/tracking", conditional = true)
    // reply.notModified == false gives the same flag as the negation used in fetched.
    return Fetched(Tracking.fromCmf(reply.obj()).copy(
      serverDateEpochMs = reply.serverDateEpochMs,
      serverDateReceivedElapsedRealtimeMs = reply.serverDateReceivedElapsedRealtimeMs,
    ), reply.notModified == false)
  }

  /**
   * body.clientEventId is passed as the third argument of post, next to the encoded body.
   */
  suspend fun arrival(id: String, body: ArrivalIn): ArrivalVerification =
    ArrivalVerification.fromCmf(client.post("jobs/$id/arrival", body.toCmf(), body.clientEventId).obj())

  /**
   * Posts no body, only the caller's idempotency key. The round that comes back is stamped with
   * the reply's receive time.
   */
  suspend fun anotherPro(jobId: String, idempotencyKey: String): InviteRound =
    client.post("jobs/$jobId/another-pro", null, idempotencyKey).let {
      InviteRound.fromCmf(it.obj(), it.receivedElapsedRealtimeMs)
    }

  /**
   * A conditional fetch of a bare list. Every change order is decoded again, even when the reply
   * is marked not modified.
   */
  suspend fun changeOrders(jobId: String): Fetched<List<ChangeOrder>> {
    val reply = client.get("jobs/$jobId/change-orders", conditional = true)
    return Fetched(reply.list().objects().map { ChangeOrder.fromCmf(it) }, reply.notModified == false)
  }

  /**
   * body.clientDecisionId goes in the third argument of post. declineChangeOrder passes it the
   * same way.
   */
  suspend fun approveChangeOrder(id: String, body: ChangeOrderDecisionIn): ChangeOrder =
    ChangeOrder.fromCmf(
      client.post("change-orders/$id/approve", body.toCmf(), body.clientDecisionId).obj(),
    )

  /**
   * After cancelling, the job id in the reply is compared with the requested id.
   */
  suspend fun cancelJob(id: String, body: CancelJobIn): Job {
    val job = Job.fromCmf(client.post("jobs/$id/cancel", body.toCmf()).obj())
    // Example: cancelling "j1" and getting back job "j2" throws. The caller never receives the
    // other job.
    if (job.id != id) {
      // Code "scope_mismatch" with status 409. The error is raised here in the app and was not
      // returned by the server.
      throw TikramApiException(
        "scope_mismatch",
        409,
        "Cancellation returned a different job",
      )
    }

    return job
  }

  /**
   * The timeline arrives as a bare list of entries.
   */
  suspend fun timeline(id: String): List<TimelineEntry> =
    client.get("jobs/$id/timeline").list().objects().map { TimelineEntry.fromCmf(it) }

  /**
   * The notes arrive as a bare list, and each is decoded into a JobNote.
   */
  suspend fun jobNotes(id: String): List<JobNote> =
    client.get("jobs/$id/notes").list().objects().map { JobNote.fromCmf(it) }

  /**
   * The note's clientMessageId is the idempotency key, so a retried note carries the same key.
   */
  suspend fun postJobNote(id: String, body: JobNoteIn): JobNote =
    JobNote.fromCmf(
      client.post("jobs/$id/notes", body.toCmf(), idempotencyKey = body.clientMessageId).obj(),
    )

    // ── bids / jobs / disputes / payments ──────────────────────────────────────
    suspend fun declineChangeOrder(id: String, body: ChangeOrderDecisionIn): ChangeOrder =
        ChangeOrder.fromCmf(client.post("change-orders/$id/decline", body.toCmf(), body.clientDecisionId).obj())

    /**
     * Reads the job's amount due as a single object.
     */
    suspend fun amountDue(jobId: String): AmountDue =
        AmountDue.fromCmf(client.get("jobs/$jobId/amount-due").obj())

    /**
     * Reads the completion report for the job.
     */
    suspend fun completion(jobId: String): CompletionReport =
        CompletionReport.fromCmf(client.get("jobs/$jobId/completion").obj())

    /**
     * Sends the confirmation body and returns the Job as updated.
     */
    suspend fun confirm(jobId: String, body: ConfirmIn): Job =
        Job.fromCmf(client.post("jobs/$jobId/confirm", body.toCmf()).obj())

    /**
     * Sends an empty object as the body. The updated Job is decoded from the reply.
     */
    suspend fun acceptReturn(jobId: String): Job =
        Job.fromCmf(client.post("jobs/$jobId/return/accept", cmfObject { }).obj())

    /**
     * The choice string goes into the "choice" field unchanged. No check is made against a set of
     * allowed values.
     */
    suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job =
        Job.fromCmf(client.post("jobs/$jobId/job-done-resolution", cmfObject { put("choice", choice) }).obj())

    /**
     * The approval decision is posted to jobs/{id}/approval, and the job comes back.
     */
    suspend fun decideApproval(id: String, body: ApprovalDecisionIn): Job =
        Job.fromCmf(client.post("jobs/$id/approval", body.toCmf()).obj())

    /**
     * The fetch is conditional, so the result comes back wrapped in Fetched,
     * and PaymentIntent decoding is handed to fetched as a lambda.
     */
    suspend fun paymentIntent(id: String): Fetched<PaymentIntent> =
        client.get("payment-intents/$id", conditional = true).fetched { PaymentIntent.fromCmf(it) }

    // ── ratings ────────────────────────────────────────────────────────────────
    suspend fun rate(jobId: String, body: RatingsIn): List<Rating> =
        client.post("jobs/$jobId/ratings", body.toCmf()).list().objects().map { Rating.fromCmf(it) }

    // ── Tips & concerns ───────────────────────────────────────────────────
    suspend fun tip(jobId: String, body: TipIn): Tip =
        Tip.fromCmf(client.post("jobs/$jobId/tips", body.toCmf(), idempotencyKey = body.clientTipId).obj())

    /**
     * body.clientConcernId is the idempotency key. No job id is in the path, so the concern body
     * alone identifies its target.
     */
    suspend fun reportConcern(body: ConcernIn): ConcernAck =
        ConcernAck.fromCmf(client.post("concerns", body.toCmf(), idempotencyKey = body.clientConcernId).obj())

    // ── Pro (merchant-specific endpoints) ─────────────────────────────────
    suspend fun proMe(): ProMe = ProMe.fromCmf(client.get("pro/me").obj())

    /**
     * Sends "clear" set to true to pro/busy. The reply is read as an object and then thrown away,
     * so the function returns Unit.
     */
    suspend fun resumeCompany() {
        client.put("pro/busy", cmfObject { put("clear", true) }).obj()
    }

    // Merchant — hours ────────────────────────────────────────────────────────
    suspend fun merchantHours(): MerchantHours =
        MerchantHours.fromCmf(client.get("pro/business/hours").obj())

    /**
     * Sends the full MerchantHours and returns what the server stored.
     */
    suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours =
        MerchantHours.fromCmf(client.put("pro/business/hours", hours.toCmf()).obj())

    // Merchant — capabilities (optimistic concurrency) ────────────────────────
    suspend fun merchantCapabilities(): MerchantCapabilities =
        MerchantCapabilities.fromCmf(client.get("pro/business/capabilities").obj())

    /**
     * Passes both the expected version and the idempotency key, so a save based on an outdated
     * version can be turned away while a retry reuses the same key.
     */
    suspend fun saveMerchantCapabilities(
        body: MerchantCapabilitiesIn, expectedVersion: Long, idempotencyKey: String,
    ): MerchantCapabilities = MerchantCapabilities.fromCmf(
        client.put("pro/business/capabilities", body.toCmf(),
            expectedVersion = expectedVersion, idempotencyKey = idempotencyKey).obj())

    // Merchant — coverage ─────────────────────────────────────────────────────
    suspend fun merchantCoverage(): MerchantCoverage =
        MerchantCoverage.fromCmf(client.get("pro/business/coverage").obj())

    /**
     * A PUT of the coverage body. The stored coverage is decoded from the reply.
     */
    suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage =
        MerchantCoverage.fromCmf(client.put("pro/business/coverage", body.toCmf()).obj())

    // Pro knowledge base (CMF, "pro/knowledge").
    suspend fun proKnowledge(): ProKnowledge =
        ProKnowledge.fromCmf(client.get("pro/knowledge").obj())

    /**
     * Adds a note and returns it as the server created it.
     */
    suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote =
        ProKnowledgeNote.fromCmf(
            client.post("pro/knowledge/notes", body.toCmf()).obj(),
        )

    // Pro account / settings.
    suspend fun createMerchant(body: MerchantIn, idempotencyKey: String?): UserContext =
        UserContext.fromCmf(client.post("pro/merchants", body.toCmf(), idempotencyKey).obj())

    /**
     * The rows come from the reply object's "statements" field.
     */
    suspend fun licenceStatements(): List<LicenceRow> =
        client.get("pro/licence-statements").obj()
            .objects("statements") { LicenceRow.fromCmf(it) }

    /**
     * Sends every row under "statements" in one PUT.
     */
    suspend fun saveLicenceStatements(rows: List<LicenceRow>): List<LicenceRow> {
        val body = cmfObject { putList("statements", rows) { it.toCmf() } }
        // The saved rows are read back from the "statements" field of the reply.
        return client.put("pro/licence-statements", body)
            .obj().objects("statements") { LicenceRow.fromCmf(it) }
    }

    /**
     * Trims the reply's "notes". Example: "  Hi  " becomes "Hi", while "   " or a missing field
     * gives null.
     */
    suspend fun defaultOfferNote(): String? {
        val o = client.get("pro/default-note").obj()
        return o.string("notes")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A null note becomes an empty string. Otherwise the note is trimmed and then cut to 280
     * characters. Example: a 300-character note keeps its first 280.
     */
    suspend fun saveDefaultOfferNote(notes: String?): String? {
        val body = cmfObject { put("notes", notes?.trim()?.take(280) ?: "") }
        // The stored note is normalized the same way as defaultOfferNote, so an empty stored note
        // comes back as null.
        return client.put("pro/default-note", body)
            .obj().string("notes")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A missing "extra_bp" reads as 0.
     */
    suspend fun voluntaryFee(): Int =
        client.get("pro/voluntary-fee").obj().int("extra_bp") ?: 0

    /**
     * Sends the value as it is. The reply's "extra_bp" is returned, or 0 if it is absent.
     */
    suspend fun saveVoluntaryFee(extraBp: Int): Int {
        val body = cmfObject { put("extra_bp", extraBp) }
        return client.put("pro/voluntary-fee", body).obj().int("extra_bp") ?: 0
    }

    // Direct-pay settings.
    suspend fun directPay(): DirectPaySettings =
        DirectPaySettings.fromCmf(client.get("pro/direct-pay").obj())

    /**
     * The stored settings are decoded from the reply object.
     */
    suspend fun saveDirectPay(settings: DirectPaySettings): DirectPaySettings =
        client.put("pro/direct-pay", settings.toCmf()).obj().let(DirectPaySettings::fromCmf)

    /**
     * Every LeadView in the page is stamped with the one receive time of this reply, which the
     * lambda takes from r.
     */
    suspend fun invitations(): Fetched<Page<LeadView>> {
        val r = client.get("pro/invitations", conditional = true)
        return r.fetched { o -> Page.fromCmf(o) { LeadView.fromCmf(it, r.receivedElapsedRealtimeMs) } }
    }

    /**
     * A conditional fetch of one invitation. It is stamped with the reply's receive time, like
     * invitations().
     */
    suspend fun invitation(id: String): Fetched<LeadView> {
        val r = client.get("pro/invitations/$id", conditional = true)
        return r.fetched { LeadView.fromCmf(it, r.receivedElapsedRealtimeMs) }
    }

    /**
     * After rejecting, the reply must name the same invitation, with status "rejected", answer
     * state "answered" and the reason that was sent.
     */
    suspend fun rejectInvitation(id: String, body: RejectInvitationIn): RejectedInvitation {
        val response = RejectedInvitation.fromCmf(
            client.post("pro/invitations/$id/reject", body.toCmf()).obj(),
        )
        // check throws IllegalStateException, unlike the require checks elsewhere, which throw
        // IllegalArgumentException. Example: a reply whose rejectReason differs from body.reason
        // fails.
        check(response.invitationId == id &&
            response.status == "rejected" &&
            response.answerState == "answered" &&
            response.rejectReason == body.reason
        ) { "Reject response did not answer the requested invitation" }
        return response
    }

    /**
     * The caller's idempotency key is the third argument to post.
     */
    suspend fun sendOffer(invitationId: String, body: OfferIn, idempotencyKey: String): Offer =
        client.post("pro/invitations/$invitationId/offer", body.toCmf(), idempotencyKey)
            .obj().let(Offer::fromCmf)

    /**
     * The same path as jobCardPolled, but not conditional, so it returns a bare JobCard.
     */
    suspend fun jobCard(jobId: String): JobCard =
        client.get("pro/jobs/$jobId").obj().let(JobCard::fromCmf)

    /**
     * Proposes return times and returns the updated JobCard.
     */
    suspend fun proposeReturn(jobId: String, startAt: String?, endAt: String?): JobCard =
        client.post(
            "pro/jobs/$jobId/return",
            cmfObject {
                // startAt and endAt are put as they are, nulls included.
                put("start_at", startAt)
                put("end_at", endAt)
            },
        ).obj().let(JobCard::fromCmf)

    /**
     * Sends an empty object as the body. The updated JobCard comes back.
     */
    suspend fun finishReturn(jobId: String): JobCard =
        client.post("pro/jobs/$jobId/return/done", cmfObject { }).obj().let(JobCard::fromCmf)

    /**
     * Also sends an empty object as the body.
     */
    suspend fun declineReturn(jobId: String): JobCard =
        client.post("pro/jobs/$jobId/return/decline", cmfObject { }).obj().let(JobCard::fromCmf)

    // ── Job notes ─────────────────────────────────────────────────────
    suspend fun proJobNotes(jobId: String): List<JobNote> =
        client.get("pro/jobs/$jobId/notes").list().objects().map(JobNote::fromCmf)

    /**
     * body.clientMessageId is the idempotency key, passed by position. postJobNote passes the same
     * value by name.
     */
    suspend fun postProJobNote(jobId: String, body: JobNoteIn): JobNote =
        JobNote.fromCmf(client.post("pro/jobs/$jobId/notes", body.toCmf(), body.clientMessageId).obj())

    // ── Assign ────────────────────────────────────────────────────────
    suspend fun assign(jobId: String, body: AssignIn): JobCard =
        JobCard.fromCmf(client.post("pro/jobs/$jobId/assign", body.toCmf()).obj())

    /**
     * Posted without an idempotency key, unlike arrival.
     */
    suspend fun postEvent(jobId: String, body: TechnicianEventIn): TechnicianEventOut =
        TechnicianEventOut.fromCmf(client.post("pro/jobs/$jobId/events", body.toCmf()).obj())

    /** Uploads a batch of location pings. */
    suspend fun postLocation(body: LocationPingsIn): LocationAck =
        LocationAck.fromCmf(client.post("pro/location", body.toCmf()).obj())

    // ── Price book ────────────────────────────────────────────────────
    suspend fun priceBook(jobId: String): List<PriceBookLine> =
        client.get("pro/jobs/$jobId/price-book").list().objects().map(PriceBookLine::fromCmf)

    // ── Job media ─────────────────────────────────────────────────────
    suspend fun startJobUpload(jobId: String, body: MediaUploadIn): MediaUpload =
        MediaUpload.fromCmf(client.post("pro/jobs/$jobId/media/uploads", body.toCmf()).obj())

    /**
     * The job id and the media id are both in the path. The completed Media is decoded from the
     * reply.
     */
    suspend fun completeJobUpload(jobId: String, mediaId: String, body: MediaCompleteIn): Media =
        Media.fromCmf(client.post("pro/jobs/$jobId/media/$mediaId/complete", body.toCmf()).obj())

    // ── Job changes, evidence and completion ──

    suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder =
        ChangeOrder.fromCmf(
            client.post("pro/jobs/$jobId/change-orders", body.toCmf(), idempotencyKey = body.clientCoId).obj(),
        )

    /**
     * The reply is a list, so one submission can return several Evidence rows.
     */
    suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence> =
        client.post("pro/jobs/$jobId/evidence", body.toCmf()).list().objects().map { Evidence.fromCmf(it) }

    /**
     * Posts the completion body and returns the report as stored.
     */
    suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport =
        CompletionReport.fromCmf(client.post("pro/jobs/$jobId/completion", body.toCmf()).obj())

    /** Finishes the diagnosis visit with the given outcome, keyed by clientEventId. Returns the updated job. */
    suspend fun finishDiagnosisVisit(jobId: String, outcome: String, clientEventId: String): Job =
        Job.fromCmf(
            client.post(
                "pro/jobs/$jobId/diagnosis-visit/finish",
                cmfObject {
                    // The same clientEventId is sent in the body and as the idempotency key.
                    put("client_event_id", clientEventId)
                    // The outcome string is sent unchanged, with no check here.
                    put("outcome", outcome)
                },
                idempotencyKey = clientEventId,
            ).obj(),
        )

    // ── Earnings ──

    suspend fun earnings(month: String?): Fetched<ProEarnings> =
        client.get("pro/earnings", mapOf("month" to month), conditional = true).fetched { ProEarnings.fromCmf(it) }

    // ── Households ──

    suspend fun households(): List<HouseholdSummary> =
        client.get("households").list().objects().map { HouseholdSummary.fromCmf(it) }

    // ── Today ──

    suspend fun proToday(date: String? = null): Fetched<ProToday> =
        client.get("pro/today", mapOf("date" to date), conditional = true).fetched { ProToday.fromCmf(it) }

    // ── Field job card ──

    suspend fun jobCardPolled(jobId: String): Fetched<JobCard> =
        client.get("pro/jobs/$jobId", conditional = true).fetched { JobCard.fromCmf(it) }

    // ---- repeats / recurring care ----

    suspend fun openDirectRepeat(
        homeId: String?,
        category: String?,
        problemPath: String?,
        dueOn: String?,
    ): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post(
                "homes/$homeId/repeat-offers",
                cmfObject {
                    // Every field is put as it is, so null arguments appear as null values in the
                    // body.
                    put("category", category)
                    put("problem_path", problemPath)
                    put("due_on", dueOn)
                },
            ).obj(),
        )

    /**
     * Returns the customer-side repeat offers. proRepeatOffers reads the merchant-side list.
     */
    suspend fun repeatOffers(): RepeatPage =
        RepeatPage.fromCmf(client.get("repeat-offers").obj())

    /**
     * Posts with no body. The accepted offer comes back as a RepeatOffer.
     */
    suspend fun acceptProposal(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("repeat-offers/$offerId/accept").obj(),
        )

    /**
     * The job id and due date go in the body, and the created offer is returned.
     */
    suspend fun proposeRepeat(
        jobId: String?,
        dueOn: String?,
    ): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post(
                "pro/repeat-offers",
                cmfObject {
                    // Both values are put as they are, nulls included.
                    put("job_id", jobId)
                    put("due_on", dueOn)
                },
            ).obj(),
        )

    /**
     * The merchant-side list uses the same RepeatPage type as repeatOffers.
     */
    suspend fun proRepeatOffers(): RepeatPage =
        RepeatPage.fromCmf(client.get("pro/repeat-offers").obj())

    /**
     * Accepting and declining below differ only in the last path segment.
     */
    suspend fun acceptDirect(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("pro/repeat-offers/$offerId/accept").obj(),
        )

    /**
     * Posts with no body and returns the declined offer.
     */
    suspend fun declineDirect(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("pro/repeat-offers/$offerId/decline").obj(),
        )

    /**
     * Returns the reply's status string.
     */
    suspend fun repeatSignal(
        kind: String?,
        jobId: String?,
        homeId: String?,
        category: String?,
        dueOn: String?,
    ): String {
        // Every field is put as it is, nulls included.
        val body =
            cmfObject {
                put("kind", kind)
                put("job_id", jobId)
                put("home_id", homeId)
                put("category", category)
                put("due_on", dueOn)
            }
        // The reply object is read only for its "status".
        val obj = client.post("repeat-signals", body).obj()
        // A reply with no "status" reads as "ignored".
        return obj.string("status") ?: "ignored"
    }
}
