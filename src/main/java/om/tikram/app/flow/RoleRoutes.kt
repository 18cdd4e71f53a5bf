package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.UserContext
import om.tikram.app.design.IconName
import om.tikram.app.feature.context.ContextKind
import om.tikram.app.feature.context.ContextOption
import om.tikram.app.feature.context.ContextRole
import om.tikram.app.feature.context.ContextUiState
import om.tikram.app.feature.roles.isUnsetHomePhrase
import om.tikram.app.feature.roles.switcherTitle

/**
 * This is an index into CUSTOMER_TABS (Me is the fourth entry), so reordering that list means
 * updating this value too.
 */
const val CUSTOMER_ME_TAB = 3

/**
 * Bayti is the third entry of CUSTOMER_TABS.
 */
const val CUSTOMER_MY_HOME_TAB = 2

private const val RIGHTS_RETRY_FIRST_MS = 2_000L

private const val RIGHTS_RETRY_MAX_MS = 30_000L

/**
 * Bayti is the second entry of STAFF_TABS, where Ask is absent.
 */
internal const val STAFF_MY_HOME_TAB = 1

internal const val STAFF_ME_TAB = 2

/**
 * Me is the third entry of TECH_TABS.
 */
internal const val TECH_ME_TAB = 2

private val DONE_JOB = setOf("work_done", "completed", "closed", "cancelled", "released")

// Homeowner bottom nav: Asking is home.
internal val CUSTOMER_TABS = listOf(
    TabSpec(R.string.mf_nav_ask),
    TabSpec(R.string.mf_nav_jobs, IconName.briefcase),
    TabSpec(R.string.mf_nav_bayti, IconName.house),
    TabSpec(R.string.mf_nav_me, IconName.user),
)

// Staff nav: no Ask.
internal val STAFF_TABS = listOf(
    TabSpec(R.string.mf_nav_jobs, IconName.briefcase),
    TabSpec(R.string.mf_nav_bayti, IconName.house),
    TabSpec(R.string.mf_nav_me, IconName.user),
)

// The visit-first tech nav.
internal val TECH_TABS = listOf(
    TabSpec(R.string.rn_nav_today, IconName.clock),
    TabSpec(R.string.mf_nav_jobs, IconName.briefcase),
    TabSpec(R.string.mf_nav_me, IconName.user),
)

// The pro nav: leads + the earnings tab.
internal val PRO_TABS = listOf(
    TabSpec(R.string.mf_pronav_leads, IconName.briefcase),
    TabSpec(R.string.mf_pronav_money, IconName.card),
)

/**
 * The role the flow renders from a resolved context. For customer contexts
 * the lived-household role decides it, falling back to [HouseholdRole.of].
 */
fun contextRoleOf(
    ctx: UserContext,
    householdRole: HouseholdRole? = null,
): ContextRole =
    when (ctx.kind) {
        "customer" -> when (householdRole ?: HouseholdRole.of(ctx.role)) {
            // An explicit household role takes precedence over the one derived from ctx.role; any
            // role not matched here renders as HomeOwner.
            HouseholdRole.Member -> ContextRole.Member
            HouseholdRole.Staff -> ContextRole.Staff
            HouseholdRole.Guest -> ContextRole.Guest
            else -> ContextRole.HomeOwner
        }
        "ops" -> ContextRole.Ops
        // Any other kind: a pro context.
        else -> when (ctx.role) {
            // Both independent roles render as an Omani pro.
            "omani_independent", "independent" -> ContextRole.OmaniPro
            "technician" -> ContextRole.Technician
            "accountant" -> ContextRole.Accountant
            "owner" -> ContextRole.ProOwner
            else -> ContextRole.Dispatcher
        }
    }

/** The capability family a context bundles under. */
private fun kindOf(role: ContextRole): ContextKind = when (role) {
    // There is no else branch, so a new ContextRole will not compile until it is given a kind
    // here.
    ContextRole.HomeOwner, ContextRole.Member, ContextRole.Staff, ContextRole.Guest -> ContextKind.Customer
    ContextRole.ProOwner, ContextRole.OmaniPro -> ContextKind.Owner
    ContextRole.Technician -> ContextKind.Technician
    ContextRole.Dispatcher, ContextRole.Accountant -> ContextKind.Dispatcher
    ContextRole.Ops -> ContextKind.Ops
}

/**
 * This function is Composable because stringResource reads resources from the composition, which
 * is also why contextState must be called from one.
 */
@Composable
private fun roleWords(role: ContextRole): String = stringResource(
    when (role) {
        // This is also exhaustive, so every new ContextRole needs its own label string.
        ContextRole.HomeOwner -> R.string.rn_role_home_owner
        ContextRole.Member -> R.string.rn_role_member
        ContextRole.Staff -> R.string.rn_role_staff
        ContextRole.Guest -> R.string.rn_role_guest
        ContextRole.ProOwner -> R.string.rn_role_owner
        ContextRole.OmaniPro -> R.string.rn_role_omani_pro
        ContextRole.Technician -> R.string.rn_role_technician
        ContextRole.Dispatcher -> R.string.rn_role_dispatcher
        ContextRole.Accountant -> R.string.rn_role_accountant
        ContextRole.Ops -> R.string.rn_role_ops
    },
)

/**
 * The context switcher's state: one option per context.
 *
 * Inside each option: the place's name is the heading, and the role is named
 * too unless it would only repeat the title.
 */
@Composable
fun contextState(
    model: FlowModel,
    contexts: List<UserContext>,
    active: UserContext?,
    meName: String?,
): ContextUiState {
    // Each customer place is titled from the household at its branch, so it
    // reads exactly as the home heading does and the subtitle never doubles
    // the hero ("Home · Home").
    val households = model.backend.session.state.value.me?.households
        ?: emptyList()
    val homeFallback = stringResource(R.string.rn_switch_home)
    return ContextUiState(
        options = contexts.map { ctx ->
            val role = contextRoleOf(ctx, householdRoleOf(ctx, model.roles.households, households))
            // Which lived name, only where the title brackets THIS household
            // — otherwise a pro shade would print a household.
            val isHome = ctx.kind == "customer"
            // The unset home phrase and blank names count as no household name, so such a customer
            // option shows only the role.
            val householdName = ctx.displayName.takeUnless(::isUnsetHomePhrase)?.takeIf { it.isNotBlank() }
            // What the home screen shows, not what the context means: a custom
            // home name replaces the category phrase, exactly as its heading does.
            val title = switcherTitle(isHome, meName, ctx.displayName, fallback = homeFallback)
            // Non-customer options show the user's own name as the place, and only when it is not
            // blank.
            val place = if (isHome) householdName else meName?.takeIf { it.isNotBlank() }
            ContextOption(
                id = ctx.key.orEmpty(),
                kind = kindOf(role),
                title = title,
                // The role is always named; it never repeats the title.
                sub = when {
                    // A place is paired with the role only when it differs from the title; an
                    // equal or null place leaves the role words alone, so the subtitle never
                    // repeats the heading.
                    place != null && place != title ->
                        stringResource(R.string.rn_pair, roleWords(role), place)
                    else -> roleWords(role)
                },
                initial = title.trim().take(1).uppercase(),
                role = role,
            )
        },
        activeId = active?.key.orEmpty(),
        // Persona harness.
        devPersonas = model.devPersonas,
    )
}
