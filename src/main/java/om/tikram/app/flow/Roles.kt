package om.tikram.app.flow

import java.util.Locale
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.UserContext
import om.tikram.app.feature.context.ContextRole
import om.tikram.app.feature.roles.MeRowKind
import om.tikram.app.feature.roles.VisitStage

/**
 * Roles, surfaces and who-sees-what, as pure decisions: which route a context
 * opens at, what someone may see, and how a tap on the bell resolves.
 */

/** User intents and held states, kept as plain strings. */
const val ACTION_APPROVE_REQUEST = "approve_request"
const val ROUND_PENDING_APPROVAL = "pending_approval"
const val JOB_AWAITING_APPROVAL = "awaiting_approval"

/**
 * Guests, staff and unknown roles may not add a place.
 */
fun canAddPlaceFromAccountSwitcher(contextKind: String?, role: HouseholdRole?): Boolean =
    contextKind == "customer" && (role == HouseholdRole.Owner || role == HouseholdRole.Member)

/**
 * Only owners may add household entries; members may not.
 */
fun canAddHouseholdEntry(contextKind: String?, role: HouseholdRole?): Boolean =
    contextKind == "customer" && role == HouseholdRole.Owner

/**
 * A null role is not in the set, so an unknown role cannot open members.
 */
fun canOpenHomeMembersEntry(contextKind: String?, role: HouseholdRole?): Boolean =
    contextKind == "customer" && role in setOf(HouseholdRole.Owner, HouseholdRole.Member)

internal fun meRowKindsForContext(
    surface: Surface,
    role: ContextRole,
    contextKind: String?,
    householdRole: HouseholdRole?,
): List<MeRowKind> {
    // This strips the household row from any list whose context may not open it, even the owner
    // list.
    val rows = meRowKinds(surface, role)
        .filterNot { it == MeRowKind.Household && !canOpenHomeMembersEntry(contextKind, householdRole) }
    // The household row is prepended only when missing, so the owner list keeps its own order
    // while a member gains the row at the top.
    return if (canOpenHomeMembersEntry(contextKind, householdRole) && MeRowKind.Household !in rows) {
        listOf(MeRowKind.Household) + rows
    } else {
        rows
    }
}

/** Payment details on Done — only when the role may see prices. */
fun donePayment(
    access: HouseholdAccess,
    amount: String,
    cardLast4: String,
    holdUntil: String,
): Triple<String, String, String>? =
    if (access.showPrices) Triple(amount, cardLast4, holdUntil) else null

/** Done totals: agreed price while awaiting confirmation or paid direct, else captured; null unless positive. */
fun doneAmountBaisa(
    awaitingConfirm: Boolean,
    agreedBaisa: Long?,
    capturedBaisa: Long?,
    direct: Boolean = false,
): Long? {
    // Zero or negative amounts become null, so Done never shows a 0 total.
    val value = if (awaitingConfirm || direct) agreedBaisa else capturedBaisa
    return value?.takeIf { it > 0L }
}

/** Done receipt numbers for one visit — null unless the job is done under a known visit-fee rule. */
internal fun doneVisitAmounts(
    status: String?,
    rule: String?,
    visitFeeBaisa: Long?,
    totalBaisa: Long?,
    visitTotalBaisa: Long? = null,
): DoneVisitAmounts? {
    if (status != "work_done" && status != "completed") return null
    if (rule !in setOf("credited", "small_fix_included", "separate")) return null
    val fee = visitFeeBaisa?.takeIf { it > 0L } ?: return null
    // A visit total below the fee is ignored and the fee is used. Example: fee 2000, visit total
    // null, total 15000 gives visit 2000 and work 13000.
    val visit = visitTotalBaisa?.takeIf { it >= fee } ?: fee
    // A total smaller than the visit part means the numbers don't fit the rule, so no receipt is
    // shown rather than a negative work line.
    val total = totalBaisa?.takeIf { it >= visit } ?: return null
    // Zero work becomes null, so a visit-only job shows no work line.
    val work = total - visit
    return DoneVisitAmounts(
        visit,
        work.takeIf { it > 0L },
        fee,
    )
}

/** Change-order card + authorise: amount and authorise only when the role may approve. */
fun changeOrderDecision(
    access: HouseholdAccess,
    hasAmount: Boolean,
): ChangeOrderDecision =
    if (access.canApprove) ChangeOrderDecision(hasAmount, true)
    else ChangeOrderDecision(false, false)

/**
 * Household capability. An owner gets full access. Staff see no prices and may
 * neither approve nor pay. A guest may never approve or pay; whether they see
 * prices follows their [member] row, defaulting to yes. A member's prices,
 * approve and pay each follow their [member] row, defaulting to yes. A null
 * role is read as a member.
 */
fun householdAccess(
    role: HouseholdRole?,
    member: HouseholdMember? = null,
): HouseholdAccess = when (role ?: HouseholdRole.Member) {
    HouseholdRole.Owner -> HouseholdAccess.FULL

    HouseholdRole.Staff -> HouseholdAccess(
        role = HouseholdRole.Staff,
        showPrices = false,
        canApprove = false,
        canPay = false,
    )

    HouseholdRole.Guest -> HouseholdAccess(
        role = HouseholdRole.Guest,
        showPrices = member?.seesPrices ?: true,
        canApprove = false,
        canPay = false,
    )

    HouseholdRole.Member -> HouseholdAccess(
        role = HouseholdRole.Member,
        showPrices = member?.seesPrices ?: true,
        canApprove = member?.canApprove ?: true,
        canPay = member?.canPay ?: true,
    )
}

/**
 * Access while the household has not yet set the account's rights: owners and
 * staff get their usual access; everyone else sees nothing priced and may not
 * approve or pay, with rights marked pending.
 */
fun pendingHouseholdAccess(role: HouseholdRole?): HouseholdAccess = when (role) {
    // Owners and staff never depend on a member row, so their rights are not held back.
    HouseholdRole.Owner, HouseholdRole.Staff -> householdAccess(role, null)

    // Keep the named role (member when unknown) but hide money until rights arrive.
    else -> HouseholdAccess(
        role = role ?: HouseholdRole.Member,
        showPrices = false,
        canApprove = false,
        canPay = false,
        rightsPending = true,
    )
}

/**
 * Resolve the household role from the [households] list first, then the
 * context's own role, then [meHouseholds]. Null means "unknown," not "member."
 */
fun householdRoleOf(
    context: UserContext?,
    households: List<HouseholdSummary> = emptyList(),
    meHouseholds: List<HouseholdSummary> = emptyList(),
): HouseholdRole? {
    // Any non-customer context has no household role, even if a matching household exists.
    if (context == null || context.kind != "customer") return null
    val householdId = context.householdId
    val summary = households.firstOrNull { it.id == householdId }
    // A null result from one source falls through to the next, so the households list overrides
    // the context's own role.
    HouseholdRole.of(summary?.role)?.let { return it }
    HouseholdRole.of(context.role)?.let { return it }
    return HouseholdRole.of(meHouseholds.firstOrNull { it.id == householdId }?.role)
}

/** The member row for the signed-in user, matched by id — never a fetched name. */
fun memberOf(members: List<HouseholdMember>, userId: String?): HouseholdMember? =
    userId?.let { id -> members.firstOrNull { it.userId == id } }

/** Which shell this session lands on. */
fun surfaceOf(
    context: UserContext?,
    householdRole: HouseholdRole? = null,
): Surface = when (context?.kind) {
    "pro" -> if (context?.role == "technician") Surface.Technician else Surface.ProLeads
    "ops" -> Surface.Ops
    "customer" -> when (householdRole ?: HouseholdRole.of(context?.role)) {
        // An explicit householdRole beats the context's role string, so a staff row in the
        // households list lands on the staff shell.
        HouseholdRole.Staff -> Surface.Staff
        else -> Surface.Customer
    }
    else -> Surface.Customer
}

/** Rows the Me tab shows for each surface and role. */
internal fun meRowKinds(surface: Surface, role: ContextRole): List<MeRowKind> = when {
    // Branch order matters: staff is matched before role, and a customer who is neither HomeOwner
    // nor Member falls to the shorter list without Places or History.
    surface == Surface.Staff -> listOf(
        MeRowKind.Places, MeRowKind.Security, MeRowKind.Style, MeRowKind.Language,
        MeRowKind.Notifications, MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
    surface == Surface.Customer && role == ContextRole.HomeOwner -> listOf(
        MeRowKind.Household, MeRowKind.Places, MeRowKind.HomeCare, MeRowKind.Security,
        MeRowKind.Style, MeRowKind.History, MeRowKind.Notifications, MeRowKind.AiHelp,
        MeRowKind.Voice, MeRowKind.Language, MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
    surface == Surface.Customer && role == ContextRole.Member -> listOf(
        MeRowKind.Places, MeRowKind.HomeCare, MeRowKind.Security, MeRowKind.Style,
        MeRowKind.History, MeRowKind.Notifications, MeRowKind.AiHelp, MeRowKind.Voice,
        MeRowKind.Language, MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
    surface == Surface.Customer -> listOf(
        MeRowKind.HomeCare, MeRowKind.Security, MeRowKind.Style, MeRowKind.Notifications,
        MeRowKind.AiHelp, MeRowKind.Voice, MeRowKind.Language, MeRowKind.Licences,
        MeRowKind.Version, MeRowKind.SignOut,
    )
    surface == Surface.Ops -> listOf(
        MeRowKind.Language, MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
    // ProOwner gets the company row only on ProLeads; an owner on the Technician surface gets the
    // worker list.
    surface == Surface.ProLeads && role == ContextRole.ProOwner -> listOf(
        MeRowKind.Company, MeRowKind.Security, MeRowKind.Notifications, MeRowKind.Language,
        MeRowKind.ProTranslate, MeRowKind.VoluntaryFee, MeRowKind.DirectPay,
        MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
    // Every other pro context shares the worker list.
    else -> listOf(
        MeRowKind.Security, MeRowKind.Notifications, MeRowKind.Language,
        MeRowKind.ProTranslate, MeRowKind.VoluntaryFee, MeRowKind.DirectPay,
        MeRowKind.Licences, MeRowKind.Version, MeRowKind.SignOut,
    )
}

/** Where a context lands once signed in. */
fun homeRouteFor(
    context: UserContext?,
    householdRole: HouseholdRole? = null,
): String = when (surfaceOf(context, householdRole)) {
    // The when has no else, so a new Surface cannot compile until it has a home route.
    Surface.Customer -> "hm-home"
    Surface.Staff -> "rn-home-staff"
    Surface.ProLeads -> "rn-pro-leads"
    Surface.Technician -> "rn-tech-today"
    Surface.Ops -> "rn-ops"
}

/** Whether the bell opens the pro inbox. */
fun bellOpensProInbox(surface: Surface): Boolean =
    surface == Surface.ProLeads || surface == Surface.Technician

/** The pro home bell opens the worker's own inbox (`rn-inbox`). */
fun proNotificationsBellRoute(): String = "rn-inbox"

/** Worker home and lead surfaces: the top bell routes to `rn-inbox`. */
fun openProNotifications(go: (String) -> Unit) {
    go(proNotificationsBellRoute())
}

/** The request-approval card shows only when the actions offer approval. */
fun showRequestApproval(actions: List<String>): Boolean =
    actions.contains(ACTION_APPROVE_REQUEST)

/** Held rounds read as pending approval. */
fun roundHeldForApproval(status: String?): Boolean =
    status == ROUND_PENDING_APPROVAL

/** Routes a staff ask is held back from. */
val STAFF_ASK_HELD: Set<String> = setOf(
    "ak-kashif", "mt-invite", "mt-offers", "mt-offer-detail", "pay-accept",
)

/**
 * Staff money stays sealed — a staff tap on diagnosis or on any held route
 * lands on diagnosis.
 */
fun staffAskTarget(
    access: HouseholdAccess,
    target: String?,
): String? = if (access.isStaff && (target == "ak-diagnosis" ||
        target in STAFF_ASK_HELD)
) "ak-diagnosis" else target

/**
 * The staff ask thread is price-free — price cards and price-bearing messages
 * are dropped entirely.
 */
fun messagesForAsk(messages: List<Message>, access: HouseholdAccess): List<Message> =
    if (access.isStaff) messages.filter { it.priceBearing != true && it.kind != "price_card" } else messages

/**
 * Amount due wins over the booked price, and zero or negative amounts count as absent. For
 * example, due 0 and booked 12500 gives 12500.
 */
fun agreedBaisa(job: Job): Long? =
    job.price?.amountDueBaisa?.takeIf { it > 0 } ?: job.price?.bookedBaisa?.takeIf { it > 0 }

/** Approval amounts respect role visibility. */
fun approvalBaisa(job: Job, showPrices: Boolean): Long? =
    if (!showPrices) null else agreedBaisa(job)

/**
 * The owner's first name from the loaded household — null when nothing is known,
 * which drops the name rather than inventing one.
 */
fun ownerFirstName(household: Household?): String? =
    household?.members?.firstOrNull { it.role == "owner" }?.name
        ?.let { firstName(it) }
        ?.takeIf { it.isNotBlank() }

/** Where staff are redirected from a customer route. `null` = no redirect. */
fun staffRoute(
    route: String?,
    access: HouseholdAccess,
): String? {
    // Only rn-home-staff and rn-jobs-staff are redirect targets; other staff routes go through
    // routeBlocked instead.
    if (!access.isStaff) return null
    return when (route) {
        "hm-home" -> "rn-home-staff"
        "rn-jobs" -> "rn-jobs-staff"
        else -> null
    }
}

/**
 * Routes withheld by role — the price routes plus payment. Staff never see
 * price routes except diagnosis.
 */
fun routeBlocked(
    route: String?,
    access: HouseholdAccess,
): Boolean = when {
    route == null -> false
    // Diagnosis is itself in PRICE_ROUTES, so this exemption must precede the staff price check or
    // staff could never reach the screen staffAskTarget sends them to.
    access.isStaff && route == "ak-diagnosis" -> false
    access.isStaff && route in PRICE_ROUTES -> true
    // Pending access always has showPrices false, so this check must come before the price rule
    // below; otherwise every money screen would be blocked instead of waiting for rights.
    access.rightsPending -> false // rights not set yet — wait, don't hide
    // Job-follow routes are excluded, so a viewer without prices can still follow a job;
    // pay-accept is not a follow route, so it is blocked here already.
    !access.showPrices && route in PRICE_ROUTES && route !in JOB_FOLLOW_ROUTES -> true
    // Covers viewers who may see prices but not pay.
    !access.canPay && route == "pay-accept" -> true
    else -> false
}

/** Only the money screens wait while rights are pending. */
fun waitsForRights(route: String?, access: HouseholdAccess): Boolean =
    access.rightsPending && route in RIGHTS_WAIT_ROUTES

/** The price-bearing routes. */
val PRICE_ROUTES: Set<String> = setOf(
    "ak-diagnosis", "ak-kashif", "mt-invite", "mt-offers",
    "mt-offer-detail", "pay-accept", "jb-booked", "jb-tracking",
    "jb-arrival", "jb-tracking-working", "jb-change-order", "jb-done",
    "jb-rate", "jb-released", "rn-jobs",
)

/** The job-follow routes, open even to a viewer who cannot see prices. */
val JOB_FOLLOW_ROUTES: Set<String> = setOf(
    "rn-jobs",
    "jb-booked", "jb-tracking", "jb-arrival", "jb-tracking-working",
    "jb-change-order", "jb-done", "jb-rate", "jb-released",
)

/**
 * Routes that wait for rights: the price routes minus the job-follow routes,
 * plus the change-order and done screens.
 */
val RIGHTS_WAIT_ROUTES: Set<String> = (PRICE_ROUTES - JOB_FOLLOW_ROUTES) +
    setOf("jb-change-order", "jb-done")

/** The pearl's stage wins; otherwise the job status decides, defaulting to Confirmed. */
fun visitStageOf(pearl: String?, status: String?): VisitStage = when (pearl) {
    "requested" -> VisitStage.Requested
    "confirmed" -> VisitStage.Confirmed
    "on_the_way" -> VisitStage.OnTheWay
    "arrived" -> VisitStage.AtTheDoor
    "in_progress" -> VisitStage.InProgress
    "done" -> VisitStage.Done
    else -> when (status) {
        "work_done", "completed", "closed" -> VisitStage.Done
        "parts_pending" -> VisitStage.InProgress
        "in_progress", "change_order_pending",
        "diagnosing" -> VisitStage.InProgress
        "arrived" -> VisitStage.AtTheDoor
        "en_route" -> VisitStage.OnTheWay
        "pending_approval" -> VisitStage.Requested
        // inviting: no confirmed worker yet.
        "inviting", "requested" -> VisitStage.Requested
        else -> VisitStage.Confirmed
    }
}

private val START_STATES = setOf("arrived", "diagnosing")
private val WORK_STATES = setOf("in_progress", "change_order_pending", "parts_pending")
private val DONE_STATES = setOf("work_done", "completed", "closed")

/** The technician's next step for a job status. */
fun techStep(status: String?): TechStep = when {
    // The state sets don't overlap, so order doesn't change the result; null and unknown statuses
    // ask for OnMyWay.
    status in DONE_STATES -> TechStep.Done
    status in WORK_STATES -> TechStep.Work
    status in START_STATES -> TechStep.Start
    status == "en_route" -> TechStep.Arrived
    else -> TechStep.OnMyWay
}

/** Why a technician step is refused — only once the job is done. */
fun techRefusal(step: TechStep): TechRefusal? =
    if (step == TechStep.Done) TechRefusal.AlreadyDone else null

/**
 * Seconds left on a lead, from its server countdown rebuilt against the
 * elapsed-realtime clock; rounded up and capped at Int range.
 */
fun leadSecondsLeft(lead: LeadView, nowElapsedMs: Long): Int? =
    roundRemainingMs(lead.closesInS, lead.closesReceivedElapsedRealtimeMs, nowElapsedMs)
        ?.let { ((it + 999L) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }

/** m:ss, or h:mm:ss once hours appear. */
fun countdownLabel(seconds: Int): String {
    // Negative input clamps to zero before splitting.
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Locale.US keeps ASCII digits whatever the device locale. Example: 3725 gives "1:02:05" and
    // 65 gives "1:05"; negatives show "0:00".
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
    else "%d:%02d".format(Locale.US, m, sec)
}

/** Share of the window left, clamped to 0..1; 1 when unknown. */
fun countdownFraction(seconds: Int?, total: Int = 15 * 60): Float {
    // A zero or negative total would divide badly, so it reads as full. Example: 450 of the
    // default 900 gives 0.5.
    if (seconds == null || total <= 0) return 1f
    return (seconds.toFloat() / total.toFloat()).coerceIn(0f, 1f)
}

/** Which tab a lead status lives under — null for statuses no tab shows. */
fun leadTabOf(status: String?): LeadTab? = when (status) {
    // A lead with no status yet counts as new.
    null -> LeadTab.New
    "invited", "viewed", "asked",
    "shortlisted" -> LeadTab.New
    "accepted", "quoted", "awarded" -> LeadTab.Sent
    "revealed" -> LeadTab.Won
    else -> null
}

/**
 * Leads whose status maps to no tab appear in none.
 */
fun leadsOf(leads: List<LeadView>, tab: LeadTab): List<LeadView> =
    leads.filter { leadTabOf(it.status) == tab }

/**
 * May this pro answer? The lead must be open and invited, viewed or asked, and
 * the role must be owner, dispatcher or technician.
 */
fun proLeadCanAnswer(lead: LeadView, role: String?): Boolean =
    lead.answerState == "open" &&
        lead.status in setOf("invited", "viewed", "asked") &&
        role in setOf("owner", "dispatcher", "technician")

/** Seconds left until a wall-clock deadline, rounded up; 0 once passed. */
fun leadSecondsLeft(deadline: String?, nowMs: Long): Int? {
    // A deadline parseInstant cannot read gives null, not 0.
    val endMs = parseInstant(deadline) ?: return null
    val diff = endMs - nowMs
    // Rounded up, so 1 ms left shows 1 second and 1500 ms shows 2; a past deadline shows 0, not
    // negative.
    return if (diff <= 0L) 0 else ((diff + 999L) / 1000L).toInt()
}
