package om.tikram.app.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.util.UUID
import om.tikram.app.design.FeedbackDockRegistry
import om.tikram.app.design.localBugTabContentInset
import om.tikram.app.design.LocalFeedbackDockEntryId
import om.tikram.app.design.LocalFeedbackDockRegistry
import om.tikram.app.feature.feedback.BugTabSpec
import om.tikram.app.feature.feedback.FeedbackFlags
import om.tikram.app.feature.feedback.shouldReserveBugTabRail
import om.tikram.app.flow.AskBack
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.JobBack
import om.tikram.app.flow.OnboardingBack
import om.tikram.app.flow.LocalReloadTick
import om.tikram.app.flow.localFlowBack
import om.tikram.app.flow.resendAfterConsent
import om.tikram.app.flow.resumeDescribeAfterConsent
import om.tikram.app.flow.resumeVoiceAfterConsent

private val processToken: String = UUID.randomUUID().toString()

/**
 * On ak-describe and ak-understand the sheet shows only while the attach chooser is open or the
 * sheet is pinned. On every other route, including a null route, being open and unlocked is
 * enough.
 */
fun shouldShowComposerSheet(
    route: String?,
    composerOpen: Boolean,
    unlocked: Boolean,
    attachChooserOpen: Boolean,
    composerSheetPinned: Boolean,
): Boolean = composerOpen && unlocked && (
    route !in setOf("ak-describe", "ak-understand") ||
        attachChooserOpen ||
        composerSheetPinned
    )

// Understand, and diagnosis for non-staff users, fold into the describe conversation.
fun canonicalAskConversationRoute(route: String, staff: Boolean = false): String = if (route == "ak-understand" || (!staff && route == "ak-diagnosis")) {
    "ak-describe"
} else {
    // Staff keep diagnosis, so ("ak-diagnosis", true) stays "ak-diagnosis", while ("ak-diagnosis",
    // false) becomes "ak-describe".
    route
}

internal fun onboardingBack(nav: NavHostController, back: () -> Unit): (() -> Unit)? {
    val hasPrior = nav.previousBackStackEntry != null
    // Null means no back action, which happens when this is the first entry on the stack.
    return back.takeIf { hasPrior }
}

@Composable
fun MainFlowNavHost(
    model: FlowModel,
    language: String,
    onLanguage: (String) -> Unit,
    nav: NavHostController = rememberNavController(),
) {
    // SideEffect runs after each committed composition, so the model takes the language only once
    // that composition applies.
    SideEffect { model.language = language }

    val go: (String) -> Unit = { requestedRoute ->
        val route = canonicalAskConversationRoute(requestedRoute, model.currentHouseholdAccess().isStaff)
        nav.navigate(route) { launchSingleTop = true }
    }

    // The first loop stops when popBackStack returns false, so an empty stack cannot make it spin
    // forever. The step is then worked out again from the entries that remain.
    val replace: (String) -> Unit = { requestedRoute ->
        val route = canonicalAskConversationRoute(requestedRoute, model.currentHouseholdAccess().isStaff)
        // Pop entries as long as JobBack asks for the one under the target to go.
        while (
            JobBack.step(
                current = nav.currentDestination?.route,
                under = nav.previousBackStackEntry?.destination?.route,
                target = route,
            ) == JobBack.Step.PopUnder && nav.popBackStack()
        ) Unit

        val step = JobBack.step(
            current = nav.currentDestination?.route,
            under = nav.previousBackStackEntry?.destination?.route,
            target = route,
        )
        if (step == JobBack.Step.Push) {
            // go canonicalises again, which leaves the route unchanged because "ak-describe" maps
            // to itself.
            go(route)
        } else {
            val current = nav.currentDestination?.route
            nav.navigate(route) {
                // The current entry is popped inclusively, so the target takes its place. With no
                // current route, the target is pushed without popping anything.
                current?.let { popUpTo(it) { inclusive = true } }
                launchSingleTop = true
            }
        }
    }
    val root: (String) -> Unit = { requestedRoute ->
        val route = canonicalAskConversationRoute(requestedRoute, model.currentHouseholdAccess().isStaff)
        nav.navigate(route) {
            // Popping up to the graph inclusively clears the whole back stack, so the target
            // becomes the only entry.
            popUpTo(nav.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }
    val back: () -> Unit = { nav.popBackStack() }
    val home: () -> Unit = { navigateHome(root, model) }
    // popBackStack returns false once nothing can be popped. That result ends the loop and sends
    // the user Home.
    val askBack: () -> Unit = {
        var poppedToHome = nav.popBackStack()
        // While a describe entry is still required, `ak-describe` is not popped through.
        val passedTags = if (model.describeEntryRequired) AskBack.passed -
            "ak-describe" else AskBack.passed
        // Keep popping while the current entry is still one of the passed Ask screens.
        while (poppedToHome && nav.currentDestination?.route in passedTags) {
            poppedToHome = nav.popBackStack()
        }
        if (!poppedToHome) home() // nothing left to pop back to → Home
    }

    val onboardingDone: () -> Unit = {
        model.continueAfterAuthentication(root, go, model.hasFreshPartnerResumeProfile())
    }

    // After OTP the PIN screen replaces the phone entry if it is on the stack,
    // otherwise the current screen.
    val openPinAfterOtp: () -> Unit = {
        model.otpDigits = ""
        val authenticationRoutes = buildList {
            // getBackStackEntry throws IllegalArgumentException when the route is not on the
            // stack, so this try works as a membership test.
            try {
                nav.getBackStackEntry("ob-05-phone")
                add("ob-05-phone")
            } catch (_: IllegalArgumentException) {
                nav.currentDestination?.route?.let(::add)
            }
        }
        val removedRoute = OnboardingBack.pinPopRoute(authenticationRoutes)
        nav.navigate("ob-07-pin") {
            // When pinPopRoute gives null, the PIN screen is pushed on top and nothing is removed.
            removedRoute?.let { popUpTo(it) { inclusive = true } }
            launchSingleTop = true
        }
    }
    val goFromOtp: (String) -> Unit = { requestedRoute ->
        if (requestedRoute == "ob-07-pin") openPinAfterOtp() else go(requestedRoute)
    }

    // Pops when there is a previous entry, otherwise goes Home.
    val up: () -> Unit = {
        guardedNavHostBack(
            hasPreviousEntry = nav.previousBackStackEntry != null,
            popBackStack = { nav.popBackStack() },
            home = home,
        )
    }

    // Job flow advance: going to the screen right below pops back to it;
    // tracking to change-order pushes; anything else replaces.
    val advanceJob: (String) -> Unit = { next ->
        val prev = nav.previousBackStackEntry?.destination?.route
        val cur  = nav.currentDestination?.route
        when {
            // Popping instead of navigating keeps the same screen from being stacked twice. A null
            // prev never equals next, because next is non-null.
            prev == next -> nav.popBackStack()
            cur == "jb-tracking-working" && next == "jb-change-order" -> go(next)
            else -> replace(next)
        }
    }

    // Shows the booking confirmation, keeping Home underneath.
    val booked: () -> Unit = {
        nav.navigate("jb-booked") {
            // With inclusive = false, Home stays and only the entries above it are removed.
            popUpTo("hm-home") { inclusive = false }
            launchSingleTop = true
        }
    }

    // After AI consent: resume the held send, voice or describe action,
    // otherwise continue past authentication.
    val consentDone: () -> Unit = {
        if (model.pendingSend != null) {
            // Only the first pending action is resumed, checked in the order send, voice,
            // describe. The consent screen and everything above it are popped before resuming.
            nav.popBackStack("ob-13-ai-consent", inclusive = true)
            model.resendAfterConsent()
        } else if (model.voiceConsentPending) {
            nav.popBackStack("ob-13-ai-consent", inclusive = true)
            model.resumeVoiceAfterConsent()
        } else if (model.describeHeldConsentPending) {
            nav.popBackStack("ob-13-ai-consent", inclusive = true)
            model.resumeDescribeAfterConsent()
        } else {
            model.continueAfterAuthentication(root, go, model.hasFreshPartnerResumeProfile())
        }
    }

    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route

    // Whether the software keyboard is open; it decides if the bug-tab rail reserves space.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // The feedback flag is read from the application Context.
    val stripApp = LocalContext.current.applicationContext
    val reportRailEnabled = FeedbackFlags.isOn(stripApp)
    // Keyed on the flag, so toggling the feedback flag builds a new registry.
    val dockRegistry = remember(reportRailEnabled) {
        FeedbackDockRegistry(null, reportRailEnabled)
    }
    val payAddCardBounds = remember { mutableStateOf<Rect?>(null) }
    // Clear the add-card bounds once the pay-accept screen is no longer current.
    LaunchedEffect(route) {
        // Keyed on route, so this runs on every route change. Bounds survive only while pay-accept
        // is current.
        if (route != "pay-accept") payAddCardBounds.value = null
        applyRouteCleanup(route, model)
        closeEquipmentPhotoOnRoute(route, model)
    }

    // Remembered per controller; the language is read through the updated
    // state so it stays current without rebuilding the role navigation.
    val currentLanguage by rememberUpdatedState(language)
    val roleNav = remember(nav) {
        RoleNav.of(
            nav,
            go,
            replace,
            root,
            back,
            { currentLanguage },
            onLanguage,
        )
    }

    // The entry id tells apart two entries that share the same route.
    val entryId = entry?.id
    val reserveRail = shouldReserveBugTabRail(
        feedbackEnabled = reportRailEnabled,
        route = route,
        keyboardOpen = imeOpen,
    )
    CompositionLocalProvider(
        LocalReloadTick provides model.reloadTick,
        localFlowBack provides up,
        LocalFeedbackDockRegistry provides dockRegistry,
        LocalFeedbackDockEntryId provides entryId,
        localBugTabContentInset provides if (reserveRail) BugTabSpec.contentInset else 0.dp,
    ) {
        MainFlowContent(
            model = model,
            route = route,
            stripApp = stripApp,
            root = root,
            go = go,
            replace = replace,
            language = language,
            imeOpen = imeOpen,
            nav = nav,
            onLanguage = onLanguage,
            back = back,
            goFromOtp = goFromOtp,
            onboardingDone = onboardingDone,
            consentDone = consentDone,
            askBack = askBack,
            home = home,
            booked = booked,
            follow = advanceJob,
            up = up,
            roleNav = roleNav,
            payAddCardBounds = payAddCardBounds,
        )
    }
}
