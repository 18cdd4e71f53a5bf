/*
 * Holds one fixed, consistent scenario that a fake data layer can serve in place of a backend. A
 * customer household reports a ceiling drip, triage narrows it to a concealed AC drain, offers
 * arrive, a job is booked, a pump change order is added, and the job is paid and settled. Shared
 * ids and money figures link the objects: the 8_000 baisa drain job plus the 18_000 pump line give
 * the 26_000 seen in amountDue, changeOrder, the captured intent split and earnings. Functions
 * take a status or step count and return that moment's snapshot, so a caller walks the story by
 * calling them again with later values.
 */
package om.tikram.app.data.fake

import om.tikram.app.data.cmf.CmfBool
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.Band
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.Chip
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ContextRef
import om.tikram.app.data.model.EarningsItem
import om.tikram.app.data.model.EvidencePair
import om.tikram.app.data.model.FindingFact
import om.tikram.app.data.model.Funnel
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.Hypothesis
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobAddress
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobPrice
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.LeadFact
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.MerchantRole
import om.tikram.app.data.model.Money
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferWhy
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PaymentSplit
import om.tikram.app.data.model.PosteriorStep
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.SpecSlot
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.model.TrackingDistance
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window

/**
 * Seed data for the fake data layer: the Salim household and its concealed
 * AC drain job, walked end to end with stable ids.
 */
@Suppress("MagicNumber")
object FakeFixtures {

    // region stable ids
    const val HOUSEHOLD_ID = "hh-salim"
    /**
     * Every id below is referenced by at least one fixture in this object, so changing a value
     * here keeps the linked objects pointing at each other.
     */
    const val HOME_ID = "home-salim"
    const val MERCHANT_ID = "merchant-al-nahda"
    const val ROUND_ID = "round-4821"
    const val INVITATION_ID = "inv-4821-al-nahda"
    const val SPEC_ID = "spec-4821"
    const val JOB_ID = "job-4821"
    const val INTENT_ID = "pi-4821"
    const val SAFETY_ID = "safety-s3"
    const val THREAD_ID = "thread-salim"
    const val CHANGE_ORDER_ID = "co-4821-1"
    const val PAYMENT_METHOD_ID = "pm-salim-visa"
    /**
     * The three price card ids are used only by priceCardFixed, priceCardKashif and
     * priceCardQuote; each card also carries a serviceCode that jobSpec must match.
     */
    const val PRICE_CARD_FIXED = "pc-4821-fixed"
    const val PRICE_CARD_KASHIF = "pc-4821-kashif"
    const val PRICE_CARD_QUOTE = "pc-4821-quote"
    /**
     * These two ids belong to the separate Kashif visit booking: kashifJob uses both, and
     * intent(id = KASHIF_INTENT_ID) builds its matching payment intent.
     */
    const val KASHIF_JOB_ID = "job-6152"
    const val KASHIF_INTENT_ID = "pi-6152"

    /**
     * The two phone numbers are the log-in identities for the owner and dispatcher personas; the
     * code below them is a fixed one-time code, with no expiry or per-number variation here.
     */
    const val SALIM_PHONE = "+96890000101"
    const val JOSEPH_PHONE = "+96890000302"
    const val OTP_CODE = "123456"
    // endregion

    // ---- contexts -------------------------------------------------------

    val salimContext = UserContext(
        ref = ContextRef(kind = "customer", role = "owner", householdId = HOUSEHOLD_ID),
        displayName = "Bait Salim",
        isDefault = true,
    )

    /**
     * The dispatcher's context is the default for its user and points at the same merchant as
     * sureshContext, so both pro personas see one merchant's data.
     */
    val josephContext = UserContext(
        ref = ContextRef(kind = "pro", role = "dispatcher", merchantId = MERCHANT_ID),
        displayName = "Al Nahda Maintenance",
        isDefault = true,
    )

    /**
     * The technician context is not the default, so a user holding both pro contexts starts in the
     * dispatcher one.
     */
    val sureshContext = UserContext(
        ref = ContextRef(kind = "pro", role = "technician", merchantId = MERCHANT_ID),
        displayName = "Suresh K. · Al Nahda",
        isDefault = false,
    )

    /**
     * The staff context shares the owner's household id and display name and differs only in role;
     * the matching member entry sets seesPrices and canApprove to false for this persona.
     */
    val maricelContext = UserContext(
        ref = ContextRef(kind = "customer", role = "staff", householdId = HOUSEHOLD_ID),
        displayName = "Bait Salim",
        isDefault = false,
    )

    /** The ops supervisor's console context: no household and no merchant. */
    val noorContext = UserContext(
        ref = ContextRef(kind = "ops", role = "supervisor"),
        displayName = "Tikram Ops",
        isDefault = false,
    )

    /**
     * Derives the profile from the contexts passed in, not from the name. Any id other than
     * "user-salim" gets the second masked number. For example, me("Joseph", listOf(josephContext,
     * sureshContext), "user-joseph") yields no households and two merchant roles, dispatcher then
     * technician.
     */
    fun me(
        name: String,
        contexts: List<UserContext>,
        id: String = "user-salim",
    ): Me = Me(
        id = id,
        name = name,
        phoneMasked = if (id == "user-salim") "+968 9000 •••1" else "+968 9000 •••2",
        language = "en",
        theme = "system",
        households = if (contexts.any { it.kind == "customer" }) {
            // The household summary is added once if at least one customer context exists,
            // whatever its role; two customer contexts still give one entry.
            listOf(
                HouseholdSummary(
                    id = HOUSEHOLD_ID,
                    name = "Bait Salim",
                    role = "owner",
                    homes = 1,
                ),
            )
        } else {
            // Pro-only and ops-only users get an empty household list, not null.
            emptyList()
        },
        merchantRoles = contexts.filter { it.kind == "pro" }.map {
            // One MerchantRole per pro context, in context order, all for the same merchant; only
            // the role differs. noorContext, whose kind is "ops", adds neither a household nor a
            // role.
            MerchantRole(merchantId = MERCHANT_ID, merchant = "Al Nahda Maintenance", role = it.role)
        },
        contexts = contexts,
        consents = emptyMap(),
        device = null,
    )

    // ---- household / home -------------------------------------------

    val home = Home(
        id = HOME_ID,
        label = "Villa · Al Khoud 6",
        type = "villa",
        wilayat = "Seeb",
        area = "Al Khoud 6",
        landmark = "Opposite the Al Khoud 6 mosque, white gate",
        gatedCommunity = null,
        counts = mapOf("ac" to 12L, "tank" to 2L, "heater" to 4L, "pump" to 1L),
        healthPct = 54,
        nextDue = "AC autumn service · 12 units · by 15 Oct",
        lat = 23.5896,
        lng = 58.1627,
        isDefault = true,
    )

    /**
     * Permission flags differ per member: the son may approve but not pay, while the housemaid may
     * book and pay but neither see prices nor approve.
     */
    val members = listOf(
        HouseholdMember(
            id = "hm-salim", userId = "user-salim", name = "Salim",
            role = "owner", staffKind = null, relationLabel = null, canBook = true,
            seesPrices = true, canApprove = true, canPay = true,
            opensDoor = null, guestUntil = null, status = "active",
        ),
        HouseholdMember(
            id = "hm-hilal", userId = "user-hilal", name = "Hilal",
            role = "member", staffKind = null, relationLabel = "son", canBook = true,
            seesPrices = true, canApprove = true, canPay = false,
            opensDoor = null, guestUntil = null, status = "active",
        ),
        HouseholdMember(
            id = "hm-maricel", userId = "user-maricel", name = "Maricel",
            role = "staff", staffKind = "housemaid", relationLabel = null, canBook = true,
            seesPrices = false, canApprove = false, canPay = true,
            opensDoor = null, guestUntil = null, status = "active",
        ),
    )

    /**
     * The household nests the single home and the three members above, so it holds the same
     * objects those vals expose.
     */
    val household = Household(
        id = HOUSEHOLD_ID,
        name = "Bait Salim",
        ownerUserId = "user-salim",
        homes = listOf(home),
        lubanPoints = null,
        members = members,
    )

    // ---- categories (home grid) -------------------------------------

    val categories = listOf(
        Category("HVAC", "AC", "ac"),
        Category("PLUMBING", "Plumbing", "water"),
        Category("ELECTRICAL", "Electrical", "bolt"),
        Category("APPLIANCES", "Appliances", "washer"),
        Category("PEST", "Pest control", "bug"),
        Category("HANDYMAN", "Handyman", "tool"),
    )

    // ---- time windows ------------------------------------------------

    val today1630 = Window("2027-09-29T12:30:00Z", "2027-09-29T13:30:00Z", "Today 16:30–17:30")
    /**
     * Each label reads four hours ahead of its UTC instants (12:30Z is shown as 16:30), so
     * changing a time means changing both the instants and the label.
     */
    val today1800 = Window("2027-09-29T14:00:00Z", "2027-09-29T15:00:00Z", "Today 18:00–19:00")
    val today1930 = Window("2027-09-29T15:30:00Z", "2027-09-29T16:30:00Z", "Today 19:30–20:30")
    val tomorrow0800 = Window("2027-09-30T04:00:00Z", "2027-09-30T05:00:00Z", "Tomorrow 08:00–09:00")
    val tomorrow0900 = Window("2027-09-30T05:00:00Z", "2027-09-30T06:00:00Z", "Tomorrow 09:00–10:00")

    // ---- safety -----------------------------------------------------

    val safety = SafetyEvent(
        id = SAFETY_ID,
        safetyClass = "water_near_electrics",
        steps = listOf(
            "Switch off the majlis lights at the board",
            "Keep away from the wet spot",
        ),
        circuitHint = "Circuit 7 · Majlis lights",
        acknowledgedAt = null,
    )

    // ---- posteriors -------------------------------------------------

    /** Group ids and English labels, in posterior order. */
    val groups: List<Pair<String, String>> = listOf(
        "ac_drain" to "AC drain",
        "bathroom_pipe" to "Bathroom pipe",
        "roof_or_tank" to "Roof or tank",
    )

    /** The five-round fixed-path trajectory. */
    val fixedPath: List<Pair<String, List<Double>>> = listOf(
        "prior" to listOf(0.45, 0.35, 0.20),
        "weather.rain_72h=false" to listOf(0.52, 0.40, 0.08),
        "problem.above_spot=concealed_ac_unit" to listOf(0.64, 0.30, 0.06),
        "selftest.water_meter=dial_still" to listOf(0.70, 0.24, 0.06),
        "selftest.ac_off_30=slowed_and_stopped" to listOf(0.82, 0.15, 0.03),
    )

    /** Posterior after the Kashif branch. */
    val kashifFinal: List<Double> = listOf(0.34, 0.38, 0.28)

    // ---- triage questions -------------------------------------------

    val questions = listOf(
        QuestionAsk(
            "qa-above", "QC.CEIL.ABOVE_SPOT", "question", "What is directly above the wet spot?",
            null, "chips",
            listOf(
                Chip("concealed_ac_unit", "A concealed AC in the ceiling"),
                Chip("bathroom", "A bathroom"),
                Chip("roof", "The roof"),
                Chip("dont_know", "I don't know"),
            ),
            true, null, "asked",
        ),
        QuestionAsk(
            "qa-access", "QC.HVAC.CONCEALED_ACCESS", "question",
            "A question technicians always ask: can the unit be reached without cutting the gypsum? For example, is there a square access hatch near it?",
            "Pros price concealed units by access; answering now avoids a visit to look.", "chips",
            listOf(
                Chip("hatch_yes", "Yes, there's a hatch"),
                Chip("hatch_no", "No hatch"),
                Chip("dont_know", "I don't know"),
            ),
            true, null, "asked",
        ),
        QuestionAsk(
            "qa-meter", "ST.WATER_METER_2MIN", "self_test",
            "Close all taps and watch the water meter for 2 minutes. Does the dial move?", null, "chips",
            listOf(
                Chip("dial_still", "It doesn't move"),
                Chip("dial_moves", "It moves"),
                Chip("not_done", "I can't check"),
            ),
            false, 120, "asked",
        ),
        QuestionAsk(
            "qa-acoff", "ST.AC_OFF_30", "self_test",
            "Switch the majlis AC off for 30 minutes. What happens to the drip?", null, "chips",
            listOf(
                Chip("slowed_and_stopped", "It slowed and stopped"),
                Chip("no_change", "No change"),
                Chip("worse", "It got worse"),
                Chip("not_done", "Not possible now"),
            ),
            false, 1800, "asked",
        ),
    )

    /**
     * Pairs each group with the matching index in p and was, so both lists need at least three
     * entries or get() throws. trade is indexed the same way, so groups must stay at three
     * entries. When was is null, every wasP is null. Only index 0 replaces its group label with
     * the root-cause text.
     */
    fun hypotheses(p: List<Double>, was: List<Double>?): List<Hypothesis> =
        groups.mapIndexed { i, (key, label) ->
            Hypothesis(
                group = key,
                // The leading group carries the specific root-cause label.
                label = if (i == 0) "Condensate drain of the concealed AC blocked" else label,
                p = p[i],
                wasP = was?.get(i),
                trade = listOf("HVAC", "PLUMBING", "WATERPROOFING")[i],
            )
        }

    /**
     * The JobSpec after [steps] rounds of the fixed path (clamped to 1..size).
     * [kashif] appends the Kashif branch as the final round.
     */
    fun jobSpec(steps: Int, kashif: Boolean = false): JobSpec {
        // The Kashif branch is appended after the clamped fixed-path prefix, not in place of its
        // last step.
        val full = fixedPath
        // A zero or negative steps gives just the prior; anything above 5 gives all five rounds.
        val upToIndex = steps.coerceIn(1, full.size)
        // The list is made mutable only so the Kashif branch can be appended. It always holds at
        // least one step, so last() below cannot throw.
        val trajectory = full.take(upToIndex).map { (round, p) -> PosteriorStep(round, p) }.toMutableList()
        if (kashif) {
            trajectory += PosteriorStep("branch", kashifFinal)
        }
        // current is the newest posterior and prev the one before it. For jobSpec(3), current is
        // [0.64, 0.30, 0.06] and prev is [0.52, 0.40, 0.08]. With only one step, prev is null and
        // every wasP comes out null.
        val current = trajectory.last().p
        val prev = trajectory.dropLast(1).lastOrNull()?.p
        // Compares the unclamped steps, so any steps of 5 or more counts as finished; the Kashif
        // branch finishes the spec even after one round.
        val resolvedFinished = kashif || steps >= full.size
        // The version rises with the trajectory length: jobSpec(3) gives 3 + 4 = 7, jobSpec(5)
        // gives 9, and jobSpec(2, kashif = true) gives 3 + 4 = 7. resolvedFinished alone switches
        // status, rtq, route, routeConfidence and serviceCode together.
        return JobSpec(
            id = SPEC_ID,
            version = trajectory.size + 4,
            status = if (resolvedFinished) "routed" else "collecting",
            symptomCodes = listOf("WATER.CEILING.DRIP"),
            slots = mapOf(
                "property.room" to SpecSlot(CmfString("majlis"), 0.95, "customer_text", false, null, null),
                "problem.surface" to SpecSlot(CmfString("gypsum"), 0.90, "customer_text", false, null, null),
                "asset.kind" to SpecSlot(CmfString("ac_ducted_concealed"), 0.90, "bayti", false, null, null),
                "context.rain_72h" to SpecSlot(CmfBool(false), 0.99, "weather_feed", false, null, null),
            ),
            hypotheses = hypotheses(current, prev),
            posteriorHistory = trajectory,
            rtq = if (resolvedFinished) 0.91 else 0.60,
            completenessPct = null,
            route = when {
                // While collecting, route, routeConfidence and serviceCode are all null; the three
                // when blocks must keep the same case order.
                !resolvedFinished -> null
                // kashif is checked before the fixed default, so a spec with kashif set routes to
                // the inspection even when steps reaches 5.
                kashif -> "inspect_kashif"
                else -> "fixed"
            },
            routeConfidence = when {
                // The Kashif confidence, 0.38, equals the largest entry in kashifFinal, which
                // belongs to the bathroom pipe group and not the AC drain.
                !resolvedFinished -> null
                // 0.82 equals the AC drain's probability in the last fixed-path round.
                kashif -> 0.38
                else -> 0.82
            },
            serviceCode = when {
                // The service code is what links the routed spec to a price card, so these strings
                // must move in step with the cards' serviceCode values.
                !resolvedFinished -> null
                // These codes match priceCardKashif.serviceCode and priceCardFixed.serviceCode.
                kashif -> "DIAG.KASHIF.VISIT"
                else -> "HVAC.CONCEALED.DRAIN_CLEAR"
            },
        )
    }

    // ---- price cards --------------------------------------------------

    val priceCardFixed = PriceCard(
        id = PRICE_CARD_FIXED, mode = "fixed", serviceCode = "HVAC.CONCEALED.DRAIN_CLEAR",
        title = "Clear the concealed AC drain",
        priceBaisa = 8_000, serviceFeeBaisa = null, totalBaisa = 8_000, band = Band(0, 8_000), unit = "job",
        included = listOf("Open the access hatch", "Clear and flush the condensate drain", "Test the pump"),
        excluded = listOf("Parts (priced before any extra work)"),
        warrantyDays = 90,
    )

    /** What pros have quoted for this job lately: the p20–p80 band the diagnosis shows as a range. */
    val priceCardQuote = PriceCard(
        id = PRICE_CARD_QUOTE, mode = "quote", serviceCode = "HVAC.CONCEALED.DRAIN_CLEAR",
        title = "What pros quote for this job",
        priceBaisa = null, serviceFeeBaisa = null, totalBaisa = null, band = Band(6_500, 9_500), unit = "job",
    )

    /**
     * The 10_000 baisa visit price matches kashifJob's booked and due amounts; credited with
     * creditDays = 14 backs the included line about crediting it against the repair.
     */
    val priceCardKashif = PriceCard(
        id = PRICE_CARD_KASHIF, mode = "kashif", serviceCode = "DIAG.KASHIF.VISIT",
        title = "Send a Kashif first",
        priceBaisa = 10_000, serviceFeeBaisa = null, totalBaisa = 10_000, band = Band(0, 10_000), unit = "visit",
        credited = true, creditDays = 14,
        included = listOf("A senior inspector finds the cause", "Credited if you book the repair by 14 Oct"),
    )

    // ---- technicians & offers -----------------------------------------

    fun tech(id: String, name: String, rating: Double, jobs: Int) = TechnicianCard(
        id = id, displayName = name, level = "ustad",
        rating = rating, jobsInTrade = jobs,
        languages = listOf("ml", "en", "ar"),
        badges = emptyList(),
    )

    /**
     * Both tech() cards get the "ustad" level and the same three languages; suresh is reused by
     * offers, job(), and proMe, and rajan by proMe and pastJob7305.
     */
    val suresh = tech("tech-suresh", "Suresh K.", 4.9, 212)
    val rajan = tech("tech-rajan", "Rajan P.", 4.7, 140)
    /**
     * Built directly rather than through tech() so it can carry its own level, languages and a
     * badge; kashifJob uses it.
     */
    val khalid = TechnicianCard("tech-khalid", "Khalid Al-Balushi", "kashif_lead", 4.9, 540, listOf("ar", "en"), listOf("omani_pro"))

    /**
     * Every offer gets the same kind, the same single 8_000 baisa line matching priceCardFixed,
     * and the same validUntil; only merchant, technician, window, distance, drive time and reasons
     * vary.
     */
    private fun offer(
        id: String, rank: Int, name: String, techCard: TechnicianCard,
        window: Window, km: Double, eta: Int, why: List<OfferWhy>,
    ) = Offer(
        id = id, rank = rank, kind = "accept_fixed",
        merchantName = name, technician = techCard,
        priceBaisa = 8_000, serviceFeeBaisa = null, totalBaisa = 8_000,
        lines = listOf(Money("HVAC.CONCEALED.DRAIN_CLEAR", "Clear the concealed AC drain", 8_000)),
        earliestWindow = window, validUntil = "2027-09-29T11:12:00Z",
        why = why, distanceKmRounded = km, driveMinEstimate = eta,
    )

    /**
     * List order is rank order, and inviteRound takes from the front, so reordering changes which
     * offers a partly filled round shows.
     */
    val offers = listOf(
        offer("offer-al-nahda", 1, "Al Nahda Maintenance", suresh, today1630, 2.0, 7,
            listOf(OfferWhy("in_your_slot", "In your slot today", null), OfferWhy("closest", "Closest: about 2 km", null),
                OfferWhy("first_time_fix", "Fixed it first time on 96% of jobs", null))),
        offer("offer-seeb-cool", 2, "Seeb Cool", tech("tech-seeb-cool", "Anil M.", 4.8, 96), today1800, 5.0, 12,
            listOf(OfferWhy("rating_similar", "Rated like the top pick", null))),
        offer("offer-faisal", 3, "Faisal", tech("tech-faisal", "Faisal Al-Hinai", 4.8, 61), today1930, 6.0, 14,
            listOf(OfferWhy("speaks_language", "Speaks Arabic", null))),
        offer("offer-al-khoud", 4, "Al Khoud Aircon", tech("tech-al-khoud", "Ramesh S.", 4.6, 180), tomorrow0800, 3.0, 9,
            listOf(OfferWhy("new_partner_fair_share", "New on Tikram", null))),
    )

    /**
     * The offers are the first visibleOffers of the four below. For example, 2 shows ranks 1 and 2
     * and leaves waiting at 3. A value above 4 still lists only four offers while
     * offers reports the value given. A negative value makes take() throw.
     */
    fun inviteRound(
        visibleOffers: Int,
        status: String = "open",
        closesInS: Long? = null,
        closesReceivedElapsedRealtimeMs: Long? = null,
    ) = InviteRound(
        id = ROUND_ID,
        jobId = JOB_ID,
        mode = "fixed",
        status = status,
        funnel = Funnel(candidates = 23, eligible = 9, invited = 5, offers = visibleOffers, awarded = if (status == "awarded") 1 else 0),
        deadlineAt = null,
        minOffers = 2,
        band = null,
        opensAt = "2027-09-29T10:14:00Z",
        offers = offers.take(visibleOffers),
        waiting = 5 - visibleOffers,
        closesInS = closesInS,
        closesReceivedElapsedRealtimeMs = closesReceivedElapsedRealtimeMs,
    )

    // ---- jobs, intents, timeline ---------------------------------------

    fun job(
        status: String,
        pearl: String,
        approvedBaisa: Long? = null,
        amountDue: Long = 8_000,
        warranty: String? = null,
    ) = Job(
        id = JOB_ID, reference = null, code = "J-10422", jobRef = "4821", status = status, pearl = pearl,
        mode = "fixed", title = "Clear the concealed AC drain", homeId = HOME_ID,
        window = today1630, merchantName = "Al Nahda Maintenance",
        technician = suresh, doorOpenerName = "Salim",
        price = JobPrice(bookedBaisa = 8_000, approvedBaisa = approvedBaisa, serviceFeeBaisa = null, amountDueBaisa = amountDue),
        paymentStatus = null,
        paymentIntentId = INTENT_ID, inviteRoundId = ROUND_ID, warrantyUntil = warranty,
        actions = when (status) {
            "arrived" -> listOf("verify_arrival")
            "change_order_pending" -> listOf("approve_change_order")
            "work_done" -> listOf("confirm", "something_wrong")
            "completed" -> listOf("rate", "tip")
            else -> listOf("cancel")
        },
    )

    /**
     * Any id other than INTENT_ID is given the Kashif visit reference and purpose. Passing
     * capturedBaisa switches on the hold date and the split; the split is fixed at 21_320 + 4_680
     * = 26_000 whatever amount is passed.
     */
    fun intent(status: String, authorisedBaisa: Long, capturedBaisa: Long? = null, id: String = INTENT_ID) = PaymentIntent(
        id = id, reference = if (id == INTENT_ID) "P-58210" else "P-58231",
        purpose = if (id == INTENT_ID) "job" else "kashif_visit",
        status = status, authorisedBaisa = authorisedBaisa, capturedBaisa = capturedBaisa,
        refundedBaisa = null,
        holdUntilOn = if (capturedBaisa != null) "2027-10-06" else null,
        split = if (capturedBaisa != null) {
            // The merchant and platform shares match earnings(): netBaisa 21_320 and
            // commissionBaisa 4_680 out of a gross of 26_000.
            listOf(
                PaymentSplit("merchant", 21_320),
                PaymentSplit("platform", 4_680),
            )
        } else {
            // Before capture there is no split, given as an empty list rather than null.
            emptyList()
        },
        psp = "dev",
    )

    /**
     * The card is the default method and is linked by PAYMENT_METHOD_ID.
     */
    val visa = PaymentMethod(PAYMENT_METHOD_ID, "card", "Visa", "2207", isDefault = true)

    /**
     * A fixed snapshot, unlike job(): it is always booked, with the payment already authorised,
     * and its only action is cancel. Its window, technician, price and intent id match
     * priceCardKashif, khalid, and intent(id = KASHIF_INTENT_ID).
     */
    val kashifJob = Job(
        id = KASHIF_JOB_ID, reference = null, code = "J-10431", jobRef = "6152", status = "booked", pearl = "confirmed",
        mode = "kashif", title = "Kashif visit: water from the majlis ceiling", homeId = HOME_ID,
        window = tomorrow0900, merchantName = "Tikram Services",
        technician = khalid, doorOpenerName = "Salim",
        price = JobPrice(bookedBaisa = 10_000, approvedBaisa = null, serviceFeeBaisa = null, amountDueBaisa = 10_000),
        paymentStatus = "authorised",
        paymentIntentId = KASHIF_INTENT_ID, inviteRoundId = null, warrantyUntil = null,
        actions = listOf("cancel"),
    )

    /**
     * The entries follow the round's opensAt of 10:14:00Z, in time order; the first detail line
     * repeats job()'s technician and window label.
     */
    val timeline = listOf(
        TimelineEntry("2027-09-29T10:14:30Z", "booked", "Booked with Al Nahda Maintenance", "Suresh K. · Today 16:30–17:30", emptyList()),
        TimelineEntry("2027-09-29T10:15:10Z", "assigned", "Suresh K. is your technician", null, emptyList()),
    )

    /**
     * Arguments are positional. Only preCallDone changes the result, moving the pre-call state
     * from pending to done and adding its timestamp; the status stays en_route and the window
     * stays today1630.
     */
    fun tracking(preCallDone: Boolean) = Tracking(
        "en_route", today1630, 12,
        TrackingDistance("live", 3500, 10, "2027-09-29T12:18:00Z"),
        if (preCallDone) "done" else "pending",
        if (preCallDone) "2027-09-29T12:05:00Z" else null,
        "12345 AB", null,
    )

    /**
     * The lines sum to totalBaisa: 8_000 + 18_000 = 26_000 baisa.
     */
    val amountDue = AmountDue(
        jobId = JOB_ID,
        lines = listOf(
            Money("HVAC.CONCEALED.DRAIN_CLEAR", "Clear the concealed AC drain", 8_000),
            Money("PB.HVAC.CONDENSATE_PUMP.REPLACE", "Replace the condensate pump", 18_000),
        ),
        serviceFeeBaisa = 0,
        vatIncludedBaisa = 1_238,
        totalBaisa = 26_000,
        authorisedBaisa = 26_000,
        tipSuggestionsBaisa = listOf(500L, 1_000L, 2_000L),
    )

    /**
     * Each evidence pair holds a label and before and after media ids; the checklist pairs text
     * with a done flag, and all three are true here.
     */
    val completion = CompletionReport(
        jobId = JOB_ID,
        submittedAt = "2027-09-29T13:25:00Z",
        pairs = listOf(
            EvidencePair("Drain tray", "media-tray-before", "media-tray-after"),
            EvidencePair("Condensate pump", "media-pump-dead", "media-pump-new"),
        ),
        checklist = listOf("Drain flushed" to true, "Pump tested" to true, "Ceiling area dried" to true),
        rootCause = "HVAC.CONDENSATE.DRAIN_BLOCKED",
        cleanedUp = true,
        autoSignedAt = null,
    )

    // ---- pro-side views ---------------------------------------------------

    fun jobCard(status: String) = JobCard(
        jobId = JOB_ID, status = status, lang = "en",
        title = "Clear the concealed AC drain", window = today1630,
        address = JobAddress(
            lat = 23.6190, lng = 58.1712,
            landmark = "Opposite the Al Khoud 6 mosque, white gate",
            wayNo = "4417", buildingNo = "231", gatePhotoMediaId = "media-gate",
        ),
        doorOpenerFirstName = "Salim", doorOpenerLanguage = "ar",
        privacyIcons = listOf("call_first", "shoes_off"),
        checklist = listOf("Call the house before arriving", "Bring a spare condensate pump"),
        preCallRequired = true,
        preCallSatisfied = false,
        jobRef = "K7QM2XWAPQ-3",
        paymentBlockKind = "paid_in_app_no_cash",
        paymentBlockBaisa = 8_000,
        earningsBaisa = 6_560,
    )

    /**
     * The invitation status drives three fields. jobId is set only for "revealed", closesInS is
     * 900 only for invited, viewed and asked, and answerState maps every unlisted status,
     * "revealed" among them, to "answered". The hypotheses use the last fixed-path posterior with
     * no previous values, so every wasP is null.
     */
    fun lead(status: String) = LeadView(
        invitationId = INVITATION_ID,
        status = status,
        mode = "fixed",
        title = "Water from the majlis ceiling \u00b7 concealed AC",
        lang = "en",
        summary = listOf("Drip from the gypsum ceiling next to the majlis light, since this morning", "Concealed ducted AC above the spot; access hatch confirmed"),
        facts = listOf(
            LeadFact("Access hatch next to the unit", "customer_chip", 0.85),
            LeadFact("Water meter still with taps closed", "customer_chip", 0.85),
            LeadFact("Drip slowed and stopped with the AC off", "customer_chip", 0.85),
        ),
        hypotheses = hypotheses(fixedPath.last().second, null),
        distanceKmRounded = 2.0,
        driveMinEstimate = 7,
        propertyType = "villa",
        windows = listOf(today1630, today1800),
        accessNotes = listOf("Call first", "Shoes off"),
        photos = listOf("media-stain-scrubbed"),
        transcripts = listOf("Peace be upon you, there's water coming down from the majlis ceiling near the light."),
        priceBaisa = 8_000,
        earningsBaisa = 6_560,
        band = null,
        specCompletenessPct = null,
        respondBy = null,
        bring = listOf("Wet vac", "Condensate pump (spare)"),
        jobId = if (status == "revealed") JOB_ID else null,
        closesInS = if (status in setOf("invited", "viewed", "asked")) 900L else null,
        answerState = when (status) {
            "rejected" -> "closed"
            "expired" -> "missed"
            "not_selected" -> "closed"
            "closed" -> "closed"
            "asked" -> "open"
            "viewed" -> "open"
            "invited" -> "open"
            else -> "answered"
        },
    )

    /**
     * One line and one version whatever the status; decidedAt is filled only for approved or
     * declined. The line's three figures sum as 6_000 + 12_000 = 18_000, and adding the booked
     * 8_000 gives newJobTotalBaisa 26_000.
     */
    fun changeOrder(status: String) = ChangeOrder(
        id = CHANGE_ORDER_ID, jobId = JOB_ID, reference = "CO-1", version = 1,
        status = status, findingTitle = "The condensate pump has failed",
        findingFacts = listOf(
            FindingFact("Pump does not start when the tray is full", 0.95, "media-pump-dead"),
            FindingFact("Drain line cleared and flushed", 0.90, null),
        ),
        lines = listOf(PriceBookLine("PB.HVAC.CONDENSATE_PUMP.REPLACE", "Replace the condensate pump", 6_000, 12_000, 18_000)),
        amountBaisa = 18_000, diagnosisCreditBaisa = null, newJobTotalBaisa = 26_000,
        newAmountDueBaisa = 26_000,
        warrantyDays = 90, decidedAt = if (status == "approved" || status == "declined") "2027-09-29T12:52:00Z" else null,
    )

    /**
     * Held and released are mutually exclusive: released moves the whole net 21_320 from held to
     * released, and capturedBaisa 26_000 minus commissionBaisa 4_680 gives that net. The hold date
     * is set either way; releasedOn is set only once released.
     */
    fun earnings(released: Boolean) = ProEarnings(
        month = "2027-09", jobs = 1,
        capturedBaisa = 26_000, commissionBaisa = 4_680,
        heldBaisa = if (released) 0 else 21_320,
        releasedBaisa = if (released) 21_320 else 0,
        frozenBaisa = 0, tipsBaisa = 0,
        items = listOf(
            EarningsItem(
                jobId = JOB_ID, title = "Clear the concealed AC drain",
                technicianName = "Suresh K.", grossBaisa = 26_000, commissionBaisa = 4_680, netBaisa = 21_320,
                status = if (released) "released" else "held",
                holdUntilOn = "2027-10-06",
                releasedOn = if (released) "2027-10-06" else null,
            ),
        ),
    )

    /**
     * The pro profile has no technician of its own and only the dispatcher role, and lists both
     * technician cards for assignment.
     */
    val proMe = ProMe(
        technician = null,
        merchantId = MERCHANT_ID, merchantName = "Al Nahda Maintenance",
        merchantTier = "gold", roles = listOf("dispatcher"), crewId = null, crewName = null,
        language = "en",
        technicians = listOf(suresh, rajan),
    )

    /**
     * amountDueBaisa = approved + service fee, 30_000 + 900 = 30_900.
     */
    val pastJob7305 = Job(
        id = "job-7305", reference = null, code = "J-10488", jobRef = "7305", status = "completed",
        pearl = "done", mode = "inspect", title = "Washing machine not draining",
        homeId = HOME_ID, window = Window("2027-09-30T06:00:00Z", "2027-09-30T07:00:00Z", null),
        merchantName = "Al Nahda Maintenance", technician = rajan,
        doorOpenerName = "Salim",
        price = JobPrice(bookedBaisa = 8_000, approvedBaisa = 30_000, serviceFeeBaisa = 900, amountDueBaisa = 30_900),
        paymentStatus = "captured", paymentIntentId = "pi-7305",
        inviteRoundId = null,
        warrantyUntil = "2027-12-29",
        actions = listOf("claim_warranty"),
    )
}
