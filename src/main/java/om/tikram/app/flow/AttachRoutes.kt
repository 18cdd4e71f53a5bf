/*
 * Connects the composer sheet, the describe-entry photo chooser and the equipment photo chooser to
 * the camera, video recorder and gallery pickers, and holds the FlowModel logic that stages
 * attachments and sends or restores a draft. rememberMediaCapture registers the activity
 * launchers, turns each result into an Attachment off the main path, and hands batches through
 * deliver to either a generation-tagged or an untagged callback. ComposerSheet stages up to six
 * items as composerAttachment (the first) plus composerExtraAttachments (the rest). Describe-entry
 * results carry describeEntryGeneration so results from an older generation are dropped. Sends
 * take a composerDraftGeneration token, and the callback handed to model.send restores the draft
 * only while that token and the cleared staging are unchanged.
 */
package om.tikram.app.flow

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import om.tikram.app.R
import om.tikram.app.design.durationLabel
import om.tikram.app.feature.ask.AttachChooserSheet
import om.tikram.app.feature.ask.AttachmentUi
import om.tikram.app.feature.ask.ComposerSheetContent
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.AttachmentRules
import om.tikram.app.media.Attachments
import om.tikram.app.media.CaptureFiles
import om.tikram.app.media.RecordVideo
import om.tikram.app.media.TakePhoto

/** Send stays off on the understand route while an answer is still awaited. */
fun composerSheetSendEnabled(route: String?, understandWaiting: Boolean): Boolean =
    route != "ak-understand" || !understandWaiting

/** Runs [onSend] only when sending is enabled; returns whether it ran. */
fun dispatchComposerSheetSend(
    route: String?,
    understandWaiting: Boolean,
    onSend: () -> Unit
): Boolean {
    // The rule is checked again at dispatch instead of trusting the button state: route
    // "ak-understand" with understandWaiting true returns false without running onSend, and any
    // other route always sends.
    if (!composerSheetSendEnabled(route, understandWaiting)) return false
    onSend()
    return true
}

/**
 * The composer sheet. When a question is being asked on this route it acts
 * as the understand conversation; otherwise it writes a new opening message.
 * The draft opens prefilled from [FlowModel.describeDraft] and stays editable.
 */
@Composable
fun ComposerSheet(model: FlowModel, route: String? = null) {
    // Only jb-tracking, jb-arrival and jb-tracking-working refuse attachments; every other route,
    // null included, allows them.
    val routeAllowsAttachments = composerAllowsAttachments(route)
    val liveQuestionRoute = questionConversationRoute(model, route)
    // A live question turns even an ak-describe sheet into the understand route, so the waiting
    // rule below applies to it too.
    val composerRoute = if (liveQuestionRoute) "ak-understand" else route
    // Waiting only counts on a live question route; elsewhere it is false and send stays enabled.
    val understandWaiting = liveQuestionRoute &&
        understandComposerWaiting(model)
    val sendEnabled = composerSheetSendEnabled(
        composerRoute,
        understandWaiting
    )
    // Unkeyed remember reads describeDraft once per composition of the sheet; onTextChange keeps
    // both copies in step afterwards.
    val body = remember { mutableStateOf(model.describeDraft) }
    // The primary comes first and the extras follow, so index 0 is always composerAttachment;
    // routes without attachments show an empty list even if the model still holds items.
    val draftPhotos = if (!routeAllowsAttachments) emptyList()
        else listOfNotNull(model.composerAttachment) + model.composerExtraAttachments
    val attaching = remember { mutableStateOf(false) }

    /** ALL staged photos for the turn about to send (one turn, many photos). */
    val stagedAttachments: List<Attachment> = draftPhotos

    // composerSheetOnDispose runs when the sheet leaves composition or the model instance changes.
    DisposableEffect(model) {
        onDispose { composerSheetOnDispose(model) }
    }
    // Records the chooser in FeedbackTrail each time attachChooserOpen becomes true, not when it
    // closes.
    LaunchedEffect(model.attachChooserOpen) {
        if (model.attachChooserOpen) {
            FeedbackTrail.sheet("attach")
        }
    }
    val onReceived = remember(routeAllowsAttachments, draftPhotos, model) {
            { ready: List<Attachment>, problem: AttachmentProblem? ->
                if (routeAllowsAttachments) {
                    // Six is the staging cap. With 4 staged and 3 arriving, room is 2, two are
                    // accepted and capacityLimited is true; with 6 staged, room is 0 and nothing
                    // is accepted.
                    val room = (6 - draftPhotos.size).coerceAtLeast(0)
                    val capacityLimited = ready.size > room
                    val accepted = ready.take(room)
                    // With no primary, the first accepted item becomes primary and the rest are
                    // appended to the extras; otherwise every accepted item is appended to the
                    // extras.
                    if (model.composerAttachment == null && accepted.isNotEmpty()) {
                        model.composerAttachment = accepted.first()
                        model.composerExtraAttachments = model.composerExtraAttachments +
                            accepted.drop(1)
                    } else {
                        model.composerExtraAttachments = model.composerExtraAttachments +
                            accepted
                    }
                    when {
                        // At most one notice is set, and a reported problem wins over the capacity
                        // notice.
                        problem != null -> model.notice = Notice(attachmentProblemText(problem))
                        capacityLimited -> model.notice = Notice(R.string.flow_attach_limit)
                    }
                }
            }
        }
    val onMissing = remember(model) { { text: Int -> model.notice = (Notice(text)) } }
    // Set true when an import starts and false by deliver when it finishes; ComposerSheetContent
    // shows it as reading.
    val onReading = remember { { reading: Boolean -> attaching.value = (reading) } }
    // Only the untagged entry points are used here, so every result reaches onReceived.
    val attach = rememberMediaCapture(
        onReceived, onMissing, onReading,
        allowVideo = true
    )
    val stagedAttachmentUi = draftPhotos.map { attachmentUi(it) }

    // Writing describeDraft as well as body keeps the text in the model after the sheet closes.
    val onTextChange = remember(model) {
            { value: String ->
                body.value = value
                model.describeDraft = value
            }
        }
    // Removing by index rebuilds both parts: staged [A, B, C] with index 0 removed gives primary B
    // and extras [C].
    val onRemoveStaged = remember(draftPhotos, model) {
            { index: Int ->
                val updated = draftPhotos.filterIndexed { itemIndex, _ ->
                    itemIndex != index
                }
                model.composerAttachment = updated.firstOrNull()
                model.composerExtraAttachments = updated.drop(1)
            }
        }
    val onSend = remember(liveQuestionRoute, model, composerRoute, draftPhotos) {
            {
                // Waiting is read again at tap time because understandWaiting was captured at
                // composition.
                val waitingForAnswer = liveQuestionRoute &&
                    understandComposerWaiting(model)
                dispatchComposerSheetSend(composerRoute, waitingForAnswer) {
                    val words = body.value.trim()
                    // Staging is cleared and the sheet closed before sendComposerMessage runs, so
                    // its snapshots hold these cleared values and its restore callback only acts
                    // if they are still empty and the generation is unchanged.
                    model.describeDraft = ""
                    model.composerAttachment = null
                    model.composerExtraAttachments = emptyList()
                    model.composerOpen = false
                    model.composerSheetPinned = false
                    // A live question conversation sends a reply, and everything else sends an
                    // opening message; draftPhotos is the list captured when this lambda was
                    // remembered.
                    sendComposerMessage(model, words, draftPhotos, asOpening = !liveQuestionRoute)
                }
                // dispatchComposerSheetSend returns Boolean, and Unit keeps this lambda typed as
                // () -> Unit.
                Unit
            }
        }
    val onOpenAttachChooser = remember(routeAllowsAttachments, model) {
            {
                if (routeAllowsAttachments) {
                    model.attachChooserOpen = true
                }
            }
        }
    // Cancelling goes through invalidateComposerDraft, the same call beginComposerSend makes
    // before reading composerDraftGeneration, which the send callbacks and restoreComposerDraft
    // compare against.
    val onCancelComposer = remember(model) {
            {
                model.invalidateComposerDraft()
                model.composerOpen = false
                model.composerSheetPinned = false
                model.composerAttachment = null
                model.composerExtraAttachments = emptyList()
            }
        }
    // The hint is resolved only while send is held back for an answer; otherwise no hint is
    // passed.
    val understandHint = if (understandWaiting) {
            stringResource(understandWaitingHint(model))
        } else null
    // canAdd turns false at six staged items; text-only send follows the same enabled flag as
    // send.
    ComposerSheetContent(
        text = body.value,
        onText = onTextChange,
        attachments = stagedAttachmentUi,
        onRemoveAttachment = onRemoveStaged,
        onSend = onSend,
        onAttach = onOpenAttachChooser,
        onDismiss = onCancelComposer,
        reading = attaching.value,
        canAdd = stagedAttachments.size < 6,
        sendEnabled = sendEnabled,
        allowAttachments = routeAllowsAttachments,
        allowTextOnlySend = sendEnabled,
        sendDisabledHint = understandHint
    )

    if (routeAllowsAttachments && model.attachChooserOpen) {
        val onTakePhotoTapped = remember(model, attach) {
                {
                    // Pins the composer and closes the chooser before the external camera or
                    // picker takes over.
                    prepareComposerForExternalAttachment(model)
                    attach.takePhoto()
                }
            }
        val onRecordVideoTapped = remember(model, attach) {
                {
                    prepareComposerForExternalAttachment(model)
                    attach.recordVideo()
                }
            }
        val onPickGalleryTapped = remember(model, attach, draftPhotos) {
                {
                    prepareComposerForExternalAttachment(model)
                    // Room matches the cap in onReceived, and zero room makes pickMediaFromGallery
                    // post the limit notice instead of opening a picker.
                    attach.pick((6 - draftPhotos.size).coerceAtLeast(0))
                }
            }
        val onDismissChooser = remember(model, liveQuestionRoute) {
                {
                    // Dismissing keeps the sheet pinned for an opening message but unpins it in a
                    // question conversation.
                    model.composerSheetPinned = !liveQuestionRoute
                    model.attachChooserOpen = false
                }
            }
        AttachChooserSheet(
            onTakePhoto = onTakePhotoTapped,
            onRecordVideo = onRecordVideoTapped,
            onGallery = onPickGalleryTapped,
            onDismiss = onDismissChooser,
            allowVideo = true,
            title = stringResource(R.string.flow_attach_title),
            gallerySub = stringResource(R.string.flow_attach_gallery_sub)
        )
    }
}

/**
 * ak-understand always counts; ak-describe counts only when the entry step is not required and at
 * least one question has state "asked".
 */
fun questionConversationRoute(model: FlowModel, route: String?): Boolean {
    if (route == "ak-understand") return true

    return route == "ak-describe" &&
        !model.describeEntryRequired &&
        model.questions.values.any { it.state == "asked" }
}

@Composable
fun DescribePhotoChooser(model: FlowModel) {
    // Both callbacks drop results whose generation no longer matches or that arrive after the
    // entry step is no longer required.
    val onReceived = remember(model) {
        { generation: Long, ready: List<Attachment>, problem: AttachmentProblem? ->
            if (model.describeEntryRequired && model.describeEntryGeneration == generation) {
                model.addDescribeEntryPhotos(ready, generation = generation)
                problem?.let { model.notice = (Notice(attachmentProblemText(it))) }
            }
        }
    }
    val onMissing = remember(model) {
        { generation: Long, textRes: Int ->
            if (model.describeEntryRequired && model.describeEntryGeneration == generation) {
                model.notice = (Notice(textRes))
            }
        }
    }
    // Only tagged callbacks are given, so this chooser uses the ForGeneration entry points, whose
    // results carry a generation.
    val attach = rememberMediaCapture(
        allowVideo = false,
        onTaggedBatch = onReceived,
        onTaggedMissing = onMissing
    )
    // The launchers above are registered on every composition, before this early return, so a
    // result still arrives after the chooser closes for the camera or picker.
    if (!model.describeEntryRequired || !model.describePhotoChooserOpen) return

    val onTakePhotoTapped = remember(model, attach) {
        {
            // The generation is read before closing the chooser and travels with the request, so
            // its result is matched against the generation at launch time.
            val generation = model.describeEntryGeneration
            model.describePhotoChooserOpen = false
            attach.takePhotoForGeneration(generation)
        }
    }
    val onPickGalleryTapped = remember(model, attach) {
        {
            val generation = model.describeEntryGeneration
            model.describePhotoChooserOpen = false
            // Room counts the composer's staged items: with none staged it is 6 and the multi
            // picker opens.
            val room = (
                6 -
                    (listOfNotNull(model.composerAttachment) + model.composerExtraAttachments).size
                ).coerceAtLeast(0)
            attach.pickForGeneration(room, generation)
        }
    }
    val onDismissChooser = remember(model) {
        {
            model.describePhotoChooserOpen = false
        }
    }
    AttachChooserSheet(
        onTakePhoto = onTakePhotoTapped,
        onGallery = onPickGalleryTapped,
        onDismiss = onDismissChooser,
        allowVideo = false,
        title = stringResource(R.string.akd_add_photos)
    )
}

/**
 * Remembers the camera and gallery launches behind the attach chooser.
 * Results go to [onTaggedBatch] when a generation was given, otherwise to [onBatch].
 */
@Composable
fun rememberMediaCapture(
    onBatch: ((List<Attachment>, AttachmentProblem?) -> Unit)? = null,
    onMissing: ((Int) -> Unit)? = null,
    onReading: ((Boolean) -> Unit)? = null,
    allowVideo: Boolean = true,
    onTaggedBatch: ((Long, List<Attachment>, AttachmentProblem?) -> Unit)? = null,
    onTaggedMissing: ((Long, Int) -> Unit)? = null
): MediaCapture {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the capture path across activity recreation while the camera is open,
    // so the result callback can still find and clean up the file.
    val pendingFile = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Runs once per composition of the caller, on the IO dispatcher.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            CaptureFiles.sweep(context)
            ExportBundlePublisher.purgeExpired(context)
        }
    }
    // These plain remembers are not saved, so after recreation a result is delivered with a null
    // generation.
    val photoGeneration = remember { mutableStateOf<Long?>(null) }
    val galleryGeneration = remember { mutableStateOf<Long?>(null) }
    // Every result clears the reading flag first, then goes to onTaggedBatch only when both a
    // generation and that callback exist, otherwise to onBatch if given.
    val deliver = { generation: Long?, ready: List<Attachment>,
        problem: AttachmentProblem? ->
        onReading?.invoke(false)
        if (generation != null && onTaggedBatch != null) {
            onTaggedBatch(generation, ready, problem)
        } else onBatch?.invoke(ready, problem)
        Unit
    }
    val photoLauncher = rememberLauncherForActivityResult(remember { TakePhoto() }) { stored ->
        val file = pendingFile.value?.let(::File)
        pendingFile.value = null
        if (file == null) return@rememberLauncherForActivityResult
        // A cancelled or failed capture deletes the empty file and delivers nothing, and the
        // reading flag is never raised.
        if (!stored) {
            file.delete()
            return@rememberLauncherForActivityResult
        }
        // The generation recorded at launch rides along with the imported photo.
        val generation = photoGeneration.value
        onReading?.invoke(true)
        scope.launch {
            when (val result = Attachments.fromCapture(context, file, "image")) {
                is AttachmentResult.Ready -> deliver(generation, listOf(result.attachment), null)
                is AttachmentResult.Refused -> deliver(generation, emptyList(), result.problem)
            }
        }
    }
    val videoLauncher = rememberLauncherForActivityResult(
        remember { RecordVideo(60, 25_165_824L) }
    ) { stored ->
        val file = pendingFile.value?.let(::File)
        pendingFile.value = null
        if (file == null) return@rememberLauncherForActivityResult
        if (!stored) {
            file.delete()
            return@rememberLauncherForActivityResult
        }
        // Video results are always delivered untagged, with a null generation.
        onReading?.invoke(true)
        scope.launch {
            when (val result = Attachments.fromCapture(context, file, "video")) {
                is AttachmentResult.Ready -> deliver(null, listOf(result.attachment), null)
                is AttachmentResult.Refused -> deliver(null, emptyList(), result.problem)
            }
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.PickVisualMedia() }
    ) { uri ->
        val generation = galleryGeneration.value
        // A null uri from a cancelled picker does nothing, and the reading flag stays untouched.
        if (uri != null) {
            onReading?.invoke(true)
            scope.launch {
                when (val result = Attachments.fromUri(context, uri, allowVideo)) {
                    is AttachmentResult.Ready -> {
                        deliver(generation, listOf(result.attachment), null)
                    }
                    is AttachmentResult.Refused -> {
                        deliver(generation, emptyList(), result.problem)
                    }
                }
            }
        }
    }
    val galleryBatchLauncher = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.PickMultipleVisualMedia(maxItems = 6) }
    ) { uris ->
        val generation = galleryGeneration.value
        if (uris.isNotEmpty()) {
            onReading?.invoke(true)
            scope.launch {
                // fromUris returns the ready items and one problem together, so a partly failed
                // batch still delivers its good items.
                val imported = Attachments.fromUris(context, uris, allowVideo)
                deliver(generation, imported.ready, imported.problem)
            }
        }
    }
    // The untagged photo entry point passes a null generation, so its result reaches onBatch.
    val onTakePhoto = remember(context, pendingFile, onTaggedMissing, onMissing, photoLauncher) {
        {
            captureMediaFile(
                context, onTaggedMissing, onMissing, pendingFile, photoGeneration,
                extension = "jpg", generation = null, launch = photoLauncher::launch
            )
            Unit
        }
    }
    // Video also records into photoGeneration, always as null.
    val onRecordVideo = remember(context, pendingFile, onTaggedMissing, onMissing, videoLauncher) {
        {
            captureMediaFile(
                context, onTaggedMissing, onMissing, pendingFile, photoGeneration,
                extension = "mp4", generation = null, launch = videoLauncher::launch
            )
            Unit
        }
    }
    val onPickGallery = remember(
        onTaggedMissing, onMissing, allowVideo, galleryLauncher, galleryBatchLauncher
    ) {
        { requestedRoom: Int ->
                pickMediaFromGallery(
                    onTaggedMissing, onMissing, allowVideo,
                    galleryLauncher, galleryBatchLauncher, galleryGeneration,
                    requestedRoom, generation = null
                )
            }
    }
    // The tagged variants differ only in passing a real generation, routing results and camera or
    // gallery failures to the tagged callbacks.
    val onTakePhotoForGeneration = remember(
        context, pendingFile, onTaggedMissing, onMissing, photoLauncher
    ) {
        { generation: Long ->
                captureMediaFile(
                    context, onTaggedMissing, onMissing, pendingFile,
                    photoGeneration, "jpg",
                    generation, photoLauncher::launch
                )
            }
    }
    val onPickGalleryForGeneration = remember(
        onTaggedMissing, onMissing, allowVideo, galleryLauncher, galleryBatchLauncher
    ) {
        { requestedRoom: Int, generation: Long ->
                pickMediaFromGallery(
                    onTaggedMissing, onMissing, allowVideo,
                    galleryLauncher, galleryBatchLauncher, galleryGeneration,
                    requestedRoom, generation
                )
            }
    }
    return MediaCapture(
        onTakePhoto,
        onRecordVideo,
        onPickGallery,
        onTakePhotoForGeneration,
        onPickGalleryForGeneration
    )
}

/** Creates the capture file, remembers it and starts the camera; reports a missing camera. */
private fun captureMediaFile(
    context: Context,
    onTaggedMissing: ((Long, Int) -> Unit)?,
    onMissing: ((Int) -> Unit)?,
    pendingFile: MutableState<String?>,
    photoGeneration: MutableState<Long?>,
    extension: String,
    generation: Long?,
    launch: (Uri) -> Unit
) {
    // The path is stored before launch so the result callback can locate the file.
    val (file, uri) = CaptureFiles.create(context, extension)
    pendingFile.value = file.absolutePath
    try {
        // The generation is stored before launch and read by the photo result callback; null marks
        // an untagged request.
        photoGeneration.value = generation
        launch(uri)
    } catch (_: ActivityNotFoundException) {
        // Without a camera app, the path and file are discarded and flow_attach_no_camera is
        // reported, tagged when a generation and tagged callback exist.
        pendingFile.value = null
        file.delete()
        if (generation != null && onTaggedMissing != null) {
            onTaggedMissing(generation, R.string.flow_attach_no_camera)
        } else onMissing?.invoke(R.string.flow_attach_no_camera)
    }
}

/** Opens the single or multiple gallery picker for up to [max] items. */
private fun pickMediaFromGallery(
    onTaggedMissing: ((Long, Int) -> Unit)?,
    onMissing: ((Int) -> Unit)?,
    allowVideo: Boolean,
    pickOne: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickMany: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    galleryGeneration: MutableState<Long?>,
    max: Int,
    generation: Long?
) {
    // No room posts flow_attach_limit and opens no picker, e.g. max 0 when six items are already
    // staged.
    if (max <= 0) {
        if (generation != null && onTaggedMissing != null) {
            onTaggedMissing(generation, R.string.flow_attach_limit)
        } else onMissing?.invoke(R.string.flow_attach_limit)
        return
    }
    try {
        // Set before launch so the picker result carries this generation; null marks an untagged
        // request.
        galleryGeneration.value = generation
        val request = PickVisualMediaRequest(
            if (allowVideo) ActivityResultContracts.PickVisualMedia.ImageAndVideo
            else ActivityResultContracts.PickVisualMedia.ImageOnly
        )
        // Exactly one slot uses the single picker; two or more use the multi picker, which has its
        // own fixed cap of six.
        if (max == 1) pickOne.launch(request) else pickMany.launch(request)
    } catch (_: ActivityNotFoundException) {
        if (generation != null && onTaggedMissing != null) {
            onTaggedMissing(generation, R.string.flow_attach_no_gallery)
        } else onMissing?.invoke(R.string.flow_attach_no_gallery)
    }
}

// ---------------------------------------------------------------- equipment photo

@Composable
fun EquipmentPhotoChooser(model: FlowModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingFile = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // The target is read when the result arrives; a Ready result with no target is dropped, and a
    // refusal posts its problem text.
    fun took(result: AttachmentResult) {
        val target = model.equipmentPhotoFor
        model.equipmentPhotoOpen = false
        when (result) {
            is AttachmentResult.Ready -> if (target != null) {
                model.answerPhoto(
                    target.first,
                    target.second,
                    result.attachment
                )
            }
            is AttachmentResult.Refused -> {
                model.notice = (Notice(attachmentProblemText(result.problem)))
            }
        }
    }
    val takePhotoLauncher = rememberLauncherForActivityResult(remember { TakePhoto() }) { stored ->
        val file = pendingFile.value?.let(::File)
        pendingFile.value = null
        if (file == null) return@rememberLauncherForActivityResult
        if (!stored) {
            file.delete()
            return@rememberLauncherForActivityResult
        }
        // Import runs in the composition scope, then took answers the target or posts the problem.
        scope.launch {
            val result = Attachments.fromCapture(context, file, "image")
            took(result)
        }
    }
    val pickLauncher = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.PickVisualMedia() }
    ) { uri ->
        if (uri != null) {
            // Closes the sheet only when an image was actually chosen; a cancelled pick leaves
            // state untouched.
            model.equipmentPhotoOpen = false
            scope.launch {
                took(Attachments.fromUri(context, uri, false))
            }
        }
    }
    // Returning after the launchers keeps them registered while the camera or picker is open.
    if (!model.equipmentPhotoOpen) return

    val onCapture = remember(model, context, pendingFile, takePhotoLauncher) {
            {
                model.equipmentPhotoOpen = false
                // The path is stored before launch so the result callback can find the file;
                // without a camera app the file is deleted and flow_attach_no_camera is posted.
                val (file, uri) = CaptureFiles.create(context, "jpg")
                pendingFile.value = file.absolutePath
                try {
                    takePhotoLauncher.launch(uri)
                } catch (_: ActivityNotFoundException) {
                    pendingFile.value = null
                    file.delete()
                    model.notice = Notice(R.string.flow_attach_no_camera)
                }
                Unit
            }
        }
    val onGallery = remember(model, pickLauncher) {
            {
                // Closes the sheet first; without a gallery app, flow_attach_no_gallery is posted.
                model.equipmentPhotoOpen = false
                try {
                    pickLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                } catch (_: ActivityNotFoundException) {
                    model.notice = Notice(R.string.flow_attach_no_gallery)
                }
                Unit
            }
        }
    val onDismiss = remember(model) {
            {
                model.equipmentPhotoOpen = false
            }
        }
    AttachChooserSheet(
        onTakePhoto = onCapture,
        onGallery = onGallery,
        onDismiss = onDismiss,
        allowVideo = false,
        title = stringResource(R.string.flow_equip_photo_title),
        gallerySub = stringResource(R.string.flow_equip_gallery_sub)
    )
}

/**
 * A video shows its duration when known and its size in megabytes, joined by a middle dot; a photo
 * shows only its label.
 */
@Composable
private fun attachmentUi(attachment: Attachment): AttachmentUi = if (attachment.video) {
    AttachmentUi(
        video = true,
        label = stringResource(R.string.flow_video_attached),
        detail = listOfNotNull(
            attachment.durationMs?.let(::durationLabel),
            stringResource(
                R.string.flow_attach_mb,
                AttachmentRules.megabytes(attachment.bytes.size.toLong())
            )
        ).joinToString(" \u00B7 ")
    )
} else AttachmentUi(
    video = false,
    label = stringResource(R.string.flow_photo_attached)
)

/**
 * Empty and Unreadable share one message.
 */
fun attachmentProblemText(problem: AttachmentProblem): Int = when (problem) {
    AttachmentProblem.TooBig -> R.string.flow_attach_too_big
    AttachmentProblem.TooLong -> R.string.flow_attach_too_long
    AttachmentProblem.Empty, AttachmentProblem.Unreadable -> R.string.flow_attach_unreadable
}

/**
 * Keeps the composer sheet pinned while the system picker or camera is
 * open, and closes the attach chooser.
 */
fun prepareComposerForExternalAttachment(model: FlowModel) {
    model.composerSheetPinned = true
    model.attachChooserOpen = false
}

/**
 * Opens the composer with empty staging and the chooser showing; the draft is invalidated only if
 * the composer was not already open.
 */
fun openConversationAttachmentChooser(model: FlowModel) {
    if (!model.composerOpen) model.invalidateComposerDraft()
    model.composerOpen = true
    model.composerSheetPinned = false
    model.composerAttachment = null
    model.composerExtraAttachments = emptyList()
    model.attachChooserOpen = true
}

/**
 * The returned value is the token a send compares later, read after invalidation.
 */
fun beginComposerSend(model: FlowModel): Long {
    model.invalidateComposerDraft()
    return model.composerDraftGeneration
}

fun composerAllowsAttachments(route: String?): Boolean = when (route) {
    "jb-tracking",
    "jb-arrival",
    "jb-tracking-working" -> false
    else -> true
}

fun restoreComposerDraft(
    model: FlowModel,
    sentGeneration: Long,
    words: String
) {
    // Restores only if no newer draft generation began and the user has not typed anything since.
    if (sentGeneration == model.composerDraftGeneration &&
        model.describeDraft.isBlank()
    ) {
        model.describeDraft = words
        model.composerOpen = true
    }
}

/**
 * Only a ready video is refused, as Unreadable, when video is off; photos and refusals pass
 * through unchanged.
 */
fun allowConversationMedia(
    result: AttachmentResult,
    allowVideo: Boolean
): AttachmentResult =
    if (allowVideo || result !is AttachmentResult.Ready || !result.attachment.video) result
    else AttachmentResult.Refused(AttachmentProblem.Unreadable)

/**
 * A ready attachment replaces the primary and leaves the extras untouched.
 */
fun acceptComposerAttachment(model: FlowModel, result: AttachmentResult) {
    when (result) {
        is AttachmentResult.Ready -> {
            model.composerAttachment = result.attachment
        }
        is AttachmentResult.Refused -> {
            model.notice = Notice(attachmentProblemText(result.problem))
        }
    }
}

/** Takes the staged attachment and clears it from the composer. */
fun takeComposerAttachment(model: FlowModel): Attachment? =
    model.composerAttachment.also { model.composerAttachment = null }

fun sendComposerMessage(
    model: FlowModel,
    words: String,
    photo: Attachment?,
    asOpening: Boolean = true
) {
    // Snapshots taken after invalidation; the callback compares against them so a newer draft or
    // photo is never overwritten.
    val sendGeneration = beginComposerSend(model)
    val visibleDraftAtSend = model.describeDraft
    val visiblePhotoAtSend = model.composerAttachment
    // The callback restores words and photo only if the generation, draft and primary all still
    // equal the snapshots, and pins the sheet only when a photo comes back.
    model.send(words, photo, asOpening, {
        if (sendGeneration == model.composerDraftGeneration &&
            model.describeDraft == visibleDraftAtSend &&
            model.composerAttachment == visiblePhotoAtSend
        ) {
            model.describeDraft = words
            photo?.let {
                model.composerAttachment = it
                model.composerSheetPinned = true
            }
            model.composerOpen = true
        }
    })
}

fun sendComposerMessage(
    model: FlowModel,
    words: String,
    attachments: List<Attachment>,
    asOpening: Boolean = true
) {
    // The same snapshot scheme for several attachments also records the extras list.
    val sendGeneration = beginComposerSend(model)
    val visibleDraftAtSend = model.describeDraft
    val visiblePrimaryAtSend = model.composerAttachment
    val visibleExtrasAtSend = model.composerExtraAttachments
    // For a send of [A, B], a restore sets primary A and extras [B] and pins the sheet; an empty
    // list restores only the words.
    model.send(words, attachments, asOpening, {
        if (sendGeneration == model.composerDraftGeneration &&
            model.describeDraft == visibleDraftAtSend &&
            model.composerAttachment == visiblePrimaryAtSend &&
            model.composerExtraAttachments == visibleExtrasAtSend
        ) {
            model.describeDraft = words
            model.composerAttachment = attachments.firstOrNull()
            model.composerExtraAttachments = attachments.drop(1)
            if (attachments.isNotEmpty()) model.composerSheetPinned = true
            model.composerOpen = true
        }
    })
}
