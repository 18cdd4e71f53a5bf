/*
 * Lays out the main flow screen as one full-size box: the navigation graph sits at the bottom
 * inside an off-strip frame, and guards, sheets, photo choosers, back handlers and layers are
 * stacked above it in declaration order. Most overlays depend on InAppRouter.unlocked(route). Each
 * overlay is shown while a flag on FlowModel is set, and that flag is cleared by the matching
 * BackHandler. For the two photo choosers, the flag is also cleared when the route changes to a
 * locked one. Small helpers read or write State values and send navigation home through the
 * model's home route.
 */
package om.tikram.app.navigation

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import om.tikram.app.feature.feedback.FeedbackLayer
import om.tikram.app.feature.match.InviteTimingCard
import om.tikram.app.flow.ComposerSheet
import om.tikram.app.flow.DescribePhotoChooser
import om.tikram.app.flow.EquipmentPhotoChooser
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.NoticeToast
import om.tikram.app.flow.ProTranslatePromptLayer
import om.tikram.app.flow.RoleGuard
import om.tikram.app.flow.VoiceLayer
import om.tikram.app.flow.questionConversationRoute
import om.tikram.app.notify.InAppRouter
import om.tikram.app.notify.LiveUpdatesLayer
import om.tikram.app.notify.OffStripFrame
import om.tikram.app.notify.PermissionAsk
import om.tikram.app.notify.rememberOffStrip

// Excerpt: this file shows part of the top-level functions of MainFlowNavHost.kt.
// It holds small state and navigation helpers and the composable that lays out
// the main navigation host with its overlays and layers.
// Members used here but declared in other parts:
//   fun shouldShowComposerSheet(route: String, composerOpen: Boolean, unlocked: Boolean, attachChooserOpen: Boolean, composerSheetPinned: Boolean): Boolean
//   @Composable fun SwitcherOverlay(model: FlowModel, go: (String) -> Unit, root: (String) -> Unit)
//   by name only: NavHostContent
//     @Composable fun NavHostContent(nav: NavHostController, model: FlowModel, root: (String) -> Unit, language: String, onLanguage: (String) -> Unit, go: (String) -> Unit, back: () -> Unit, goFromOtp: (String) -> Unit, onboardingDone: () -> Unit, consentDone: () -> Unit, askBack: () -> Unit, replace: (String) -> Unit, home: () -> Unit, booked: () -> Unit, follow: (String) -> Unit, up: () -> Unit, roleNav: RoleNav, payAddCardBounds: MutableState<Rect?>)

internal fun navigateHome(root: (String) -> Unit, model: FlowModel) {
    // Looks up the home route on the model at each call rather than caching it, then hands it to
    // root.
    root(model.homeRoute())
}

private fun readEntry(state: State<NavBackStackEntry?>) = state.value

/**
 * Reading State.value during composition subscribes the calling composable, so a new Rect
 * recomposes MainFlowContent and passes fresh bounds to FeedbackLayer.
 */
private fun readPayAddCardBounds(state: State<Rect?>) = state.value

/**
 * Assigning a new Rect to the MutableState schedules recomposition of everything that read it.
 */
private fun writePayAddCardBounds(state: MutableState<Rect?>, rect: Rect) {
    state.value = rect
}

private fun readCurrentLanguage(state: State<String?>) = state.value

@Composable
internal fun MainFlowContent(
    model: FlowModel,
    route: String?,
    stripApp: Context?,
    root: (String) -> Unit,
    go: (String) -> Unit,
    replace: (String) -> Unit,
    language: String,
    imeOpen: Boolean,
    nav: NavHostController,
    onLanguage: (String) -> Unit,
    back: () -> Unit,
    goFromOtp: (String) -> Unit,
    onboardingDone: () -> Unit,
    consentDone: () -> Unit,
    askBack: () -> Unit,
    home: () -> Unit,
    booked: () -> Unit,
    follow: (String) -> Unit,
    up: () -> Unit,
    roleNav: RoleNav,
    payAddCardBounds: MutableState<Rect?>,
) {
    // The strip frame is shown only while this flag is true and model.live.banner is null, so a
    // live banner suppresses the strip.
    val offStrip = rememberOffStrip(model, route)
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        OffStripFrame(
            offStrip.value && model.live.banner == null,
            {
                // Hides the strip before leaving for system settings. stripApp must be non-null
                // whenever the strip can be tapped, or the !! throws a NullPointerException.
                offStrip.value = false
                PermissionAsk.openSettings(stripApp!!)
            },
        ) {
            buildMainFlowGraph(
                nav = nav,
                model = model,
                root = root,
                language = language,
                onLanguage = onLanguage,
                go = go,
                back = back,
                goFromOtp = goFromOtp,
                onboardingDone = onboardingDone,
                consentDone = consentDone,
                askBack = askBack,
                replace = replace,
                home = home,
                booked = booked,
                follow = follow,
                up = up,
                roleNav = roleNav,
                payAddCardBounds = payAddCardBounds,
            )
        }
        RoleGuard(model, route, root)
        // Runs once on first composition and again each time model.consentAsk changes to a
        // different value.
        LaunchedEffect(model.consentAsk) {
            promptConsent(model, go)
        }
        // Computed once per composition; every overlay and back handler below uses this same
        // value.
        val unlocked = InAppRouter.unlocked(route)
        if (model.switcherOpen && unlocked) {
            SwitcherOverlay(model, go, root)
        }
        if (shouldShowComposerSheet(
                route = route,
                composerOpen = model.composerOpen,
                unlocked = unlocked,
                attachChooserOpen = model.attachChooserOpen,
                composerSheetPinned = model.composerSheetPinned,
            )
        ) {
            ComposerSheet(model, route)
        }
        if (unlocked) {
            EquipmentPhotoChooser(model)
        }
        if (unlocked) {
            DescribePhotoChooser(model)
        }
        // When several enabled BackHandlers exist, the one composed last handles back. For
        // example, with both the composer and the equipment chooser open, back closes only the
        // equipment chooser.
        BackHandler(model.switcherOpen && unlocked) {
            model.switcherOpen = false
        }
        // Back first closes the attach chooser; otherwise it discards the composer.
        BackHandler(model.composerOpen && unlocked) {
            if (model.attachChooserOpen) {
                // Closing the chooser pins the composer sheet except on a question-conversation
                // route. shouldShowComposerSheet receives that pin flag.
                model.composerSheetPinned = !questionConversationRoute(model, route)
                model.attachChooserOpen = false
            } else {
                // Resets every composer field, including the draft and the attachments, so the
                // next open starts empty.
                model.invalidateComposerDraft()
                model.composerOpen = false
                model.composerSheetPinned = false
                model.composerAttachment = null
                model.composerExtraAttachments = emptyList()
            }
        }
        BackHandler(model.describePhotoChooserOpen && unlocked) {
            model.describePhotoChooserOpen = false
        }
        // The chooser and its BackHandler are inactive on locked routes. Clearing the flag here
        // stops it from carrying over to the next unlocked route.
        LaunchedEffect(route) {
            if (!InAppRouter.unlocked(route)) {
                model.describePhotoChooserOpen = false
            }
        }
        BackHandler(model.equipmentPhotoOpen && unlocked) {
            model.equipmentPhotoOpen = false
        }
        // Same reset as above for the equipment photo flag, keyed on route so it runs on each
        // route change.
        LaunchedEffect(route) {
            if (!InAppRouter.unlocked(route)) {
                model.equipmentPhotoOpen = false
            }
        }
        VoiceLayer(model, route, go)
        // Receives the BoxScope so it can place itself inside this box.
        NoticeToast(this, model)
        ProTranslatePromptLayer(model)
        LiveUpdatesLayer(
            model = model,
            route = route,
            go = go,
            replace = replace,
            root = root,
        )
        // The bounds are read here rather than passed as state, so FeedbackLayer receives the
        // current Rect, or null before it has been measured.
        FeedbackLayer(
            model = model,
            route = route,
            language = language,
            payAddCardBounds = readPayAddCardBounds(payAddCardBounds),
            keyboardOpen = imeOpen,
        )
        // The card is composed only while a question is set, and answers are passed to
        // model.answerInviteTiming.
        model.inviteTimingQuestion?.let { question ->
            InviteTimingCard(question, model::answerInviteTiming)
        }
    }
}
