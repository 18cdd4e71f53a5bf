package om.tikram.app.feature.feedback

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import om.tikram.app.data.repo.newId
import om.tikram.app.flow.FlowModel

/** Captures the screen for [routeAtTrigger] and opens a feedback draft for it. */
internal suspend fun runFeedbackCapture(
    routeAtTrigger: String?,
    conversationAtTrigger: FeedbackConversationBinding?,
    model: FlowModel,
    routeEpochAtTrigger: Long,
    captureRouteEpoch: FeedbackCaptureRouteEpoch,
    center: FeedbackCenter,
    context: Context,
    kind: String,
    ownerAtTrigger: String,
    generationAtTrigger: Long,
    activity: Activity,
    currentRoute: () -> String?,
    currentLanguage: () -> String,
    currentRtl: () -> Boolean,
) {
    val captureRoute = routeAtTrigger
    val declaredSecure = SecureScreens.isSecure(captureRoute)
    // Secure routes are never captured; otherwise wait two frames, then
    // capture with a bounded timeout.
    val bitmap: Bitmap? = if (declaredSecure) null else {
        withFrameNanos { }; withFrameNanos { }
        withTimeoutOrNull(1500L) { captureActivityScreenshot(activity) }
    }
    // Give up if the route or conversation changed while capturing.
    val stillBound = feedbackCaptureBindingStillCurrent(
        captureRoute,
        currentRoute(),
        conversationAtTrigger,
        feedbackConversationBindingOnRoute(model, currentRoute()),
        routeEpochAtTrigger,
        captureRouteEpoch.observe(currentRoute()),
    )
    if (!stillBound) {
        bitmap?.recycle()
        center.capturing = false
        return
    }
    val secure = declaredSecure
    val id = newId()
    val meta = FeedbackCenter.snapshot(
        context, model, captureRoute, currentLanguage(), currentRtl(), id, kind, secure)
    val thumb = bitmap?.let {
        withContext(Dispatchers.Default) { thumbnailOfShot(it) }
    }
    val capturedSession = model.backend.session.state.value
    val capturedOwner =
        model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first
    val canOpen = feedbackCaptureBindingStillCurrent(
        captureRoute,
        currentRoute(),
        conversationAtTrigger,
        feedbackConversationBindingOnRoute(model, currentRoute()),
        routeEpochAtTrigger,
        captureRouteEpoch.observe(currentRoute()),
    ) && FeedbackCenter.mayOpenCapturedDraft(
        ownerAtTrigger,
        generationAtTrigger,
        capturedOwner,
        capturedSession.authGeneration,
        center.draft != null,
    )
    if (canOpen) {
        center.open(FeedbackCenter.Draft(
            id, kind, captureRoute, secure, bitmap, thumb, meta,
            owner = ownerAtTrigger,
            conversationBinding = conversationAtTrigger,
        ))
    } else {
        bitmap?.recycle()
    }
    // Release the capturing flag once capture has finished.
    center.capturing = false
}
