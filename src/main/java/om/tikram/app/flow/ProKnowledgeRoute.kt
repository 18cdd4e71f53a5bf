/*
 * Loads the business facts the server lists for the active pro merchant, shows each known fact
 * with its notes, and lets the owner add one note at a time. ProKnowledgeRoute holds the state:
 * the load outcome, the one open draft, a saving flag and a banner string resource, all reset
 * whenever the verified user, auth generation, merchant key or id, or context selection version
 * changes. A fetch or save is run through loadKnowledge or saveKnowledgeNote, which turn thrown
 * errors into sealed outcomes. The route writes those outcomes back only while `current` confirms
 * the same user, merchant and selection are still active. ProKnowledgeScreen and its private
 * composables only render that state and report taps back through callbacks.
 */
package om.tikram.app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeItem
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.newId
import om.tikram.app.design.BackButton
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.GrowingField
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.cardLow
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.feature.feedback.MyReports
import om.tikram.app.feature.places.PlaceWilayatOption
import om.tikram.app.feature.places.placeWilayatLabel

/** One draft note on one fact. It never survives navigation or an auth change. */
internal data class KnowledgeDraft(
    val itemKey: String,
    val text: String = "",
    val clientNoteId: String = newId(),
    val tried: Boolean = false,
)

/** The settled outcome of one load. Only [Ready] carries a view model. */
internal sealed interface KnowledgeLoad {
    data object Loading : KnowledgeLoad
    /**
     * Holds the whole server payload; a saved note is merged into it with withNote, so no refetch
     * is needed.
     */
    data class Ready(val knowledge: ProKnowledge) : KnowledgeLoad
    /** 503 knowledge_unavailable. */
    data object Unavailable : KnowledgeLoad
    /** 403. */
    data object Forbidden : KnowledgeLoad
    /** Anything else. A banner with Retry. */
    data object Failed : KnowledgeLoad
}

/** The settled outcome of one note save. */
internal sealed interface KnowledgeSave {
    /**
     * Carries the note the server accepted, which the route places at the top of the loaded notes
     * by id.
     */
    data class Saved(val note: ProKnowledgeNote) : KnowledgeSave
    /** 503 knowledge_unavailable. */
    data object Unavailable : KnowledgeSave
    /** 403. */
    data object Forbidden : KnowledgeSave
    /** 422: the item the note was for is gone. */
    data object ItemGone : KnowledgeSave
    /** 409: this client note id is already spent. */
    data object Conflict : KnowledgeSave
    /** Anything else. The draft is kept. */
    data object Failed : KnowledgeSave
}

/**
 * The error code that, together with status 503, marks the feature as switched off rather than
 * failed.
 */
const val KNOWLEDGE_UNAVAILABLE = "knowledge_unavailable"

/** The fact kinds this build knows how to describe. Anything else is skipped. */
private val KNOWN_KINDS = setOf("too_far", "declined", "responsiveness", "rating")

/**
 * Both parts must match: a 503 with any other code, or this code with another status, is not
 * treated as unavailable.
 */
private fun Throwable.knowledgeUnavailable(): Boolean =
    this is TikramApiException &&
        status == 503 && code == KNOWLEDGE_UNAVAILABLE

/** Runs one fetch and says what happened. */
internal suspend fun loadKnowledge(fetch: suspend () -> ProKnowledge): KnowledgeLoad = try {
    KnowledgeLoad.Ready(fetch())
} catch (e: CancellationException) {
    // Coroutine cancellation is rethrown so that a cancelled effect or scope ends instead of
    // settling as Failed.
    throw e
} catch (t: Throwable) {
    // The unavailable check runs first; a 403 then maps to Forbidden, and every other error,
    // including a plain 503, becomes Failed.
    when {
        t.knowledgeUnavailable() -> KnowledgeLoad.Unavailable
        t is TikramApiException && t.status == 403 -> KnowledgeLoad.Forbidden
        else -> KnowledgeLoad.Failed
    }
}

/** Runs one save and says what happened. The screen decides what to keep or drop from it. */
internal suspend fun saveKnowledgeNote(post: suspend () -> ProKnowledgeNote): KnowledgeSave = try {
    // A successful post is wrapped as it came back, with no check that it matches the draft sent.
    KnowledgeSave.Saved(post())
} catch (e: CancellationException) {
    // Cancellation is rethrown here for the same reason as in loadKnowledge.
    throw e
} catch (t: Throwable) {
    when {
        t.knowledgeUnavailable() -> KnowledgeSave.Unavailable
        t is TikramApiException && t.status == 403 -> KnowledgeSave.Forbidden
        // A 409 means the client note id was already used, so the route keeps the text and gives
        // it a fresh id.
        t is TikramApiException && t.status == 409 -> KnowledgeSave.Conflict
        t is TikramApiException && t.status == 422 -> KnowledgeSave.ItemGone
        else -> KnowledgeSave.Failed
    }
}

/**
 * What one keystroke does to the draft. After a failed save, changed text is a new note and gets
 * a new id; otherwise only the text changes, so a retry resends the same id.
 */
internal fun KnowledgeDraft.edited(next: String): KnowledgeDraft =
    if (tried && next != text) copy(text = next, clientNoteId = newId(), tried = false)
    else copy(text = next)

/** The body a draft sends. The trimmed text, the stable key, and the id this attempt uses. */
internal fun KnowledgeDraft.body(): ProKnowledgeNoteIn =
    ProKnowledgeNoteIn(itemKey = itemKey, text = text.trim(), clientNoteId = clientNoteId)

/** Code points of the trimmed text. */
internal fun knowledgeNoteLength(text: String): Int = text.trim().codePointCount(0, text.trim().length)

/** Whether the note can be sent: 1 to 500 characters after trimming. */
internal fun knowledgeNoteSendable(text: String): Boolean {
    val n = knowledgeNoteLength(text)
    // For example, blank input trims to 0 and is refused, 500 code points pass, and 501 fail.
    return n in 1..500
}

/** The items of a known kind, in server order. */
internal fun knowledgeShownItems(knowledge: ProKnowledge): List<ProKnowledgeItem> =
    knowledge.items.filter { it.kind in KNOWN_KINDS }

/** The notes whose item is not shown: one the server no longer lists, or one of an unknown kind. */
internal fun knowledgeEarlierNotes(knowledge: ProKnowledge): List<ProKnowledgeNote> {
    // Keys of the shown items only, so a note is "earlier" both when its item is gone and when its
    // item has an unknown kind.
    val shown = knowledgeShownItems(knowledge).map { it.key }.toSet()
    return knowledge.notes.filter { it.itemKey !in shown }
}

/** Puts an accepted note on top, by id, so a repeated answer can not add a second one. */
internal fun ProKnowledge.withNote(note: ProKnowledgeNote): ProKnowledge =
    copy(notes = listOf(note) + notes.filter { it.id != note.id })

/** A medium-style date in Muscat time, or null when the timestamp does not parse. */
internal fun knowledgeDay(text: String?, locale: Locale): String? {
    val epoch = MyReports.parseUtcMs(text)
    // An unparsable or null timestamp yields null; KnowledgeNoteRow then falls back to the first
    // ten characters of the raw text.
    if (epoch == null) return null
    val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
    // The day is computed in the Asia/Muscat zone whatever the device zone, so a note near
    // midnight UTC shows the Muscat date.
    fmt.timeZone = TimeZone.getTimeZone("Asia/Muscat")
    return fmt.format(Date(epoch))
}

/**
 * The wilaya label for a coverage zone id; for a zone outside the local catalog, never a raw
 * machine id: "muscat.bousher" reads as its first word, "Muscat".
 */
internal fun knowledgeZoneLabel(
    zone: String,
    options: List<PlaceWilayatOption>,
    arabic: Boolean,
): String {
    // The catalog option whose code matches the zone's wilayat is looked up first; its label is
    // used only when placeWilayatLabel returns non-null.
    val code = coverageWilayatOf(zone)
    options.firstOrNull { it.code == code }?.let { op ->
        placeWilayatLabel(op, arabic)?.let { return it }
    }
    // Fallback: the part before the first dot, split on underscores, each word title-cased;
    // "al_amerat.x" becomes "Al Amerat".
    return zone.substringBefore('.').split('_').filter { it.isNotEmpty() }
        .joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) } }
}

/** Owner Knowledge: the facts the server lists about the business, each with optional notes. */
@Composable
fun ProKnowledgeRoute(model: FlowModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // These three flows recompose the route when the session, the active context or the list of
    // contexts changes.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val selectionVersion = model.backend.contexts.selectionVersion
    val signedIn = currentVerifiedBusinessHoursUser(session)
    // One owner in one authenticated generation, one listed tenant: that whole identity is the task.
    val merchant = active?.takeIf {
        isListedProMerchantContext(it, contexts) && it.role in ProKnowledgePage.ROLES
    }
    val merchantKey = merchant?.key
    val merchantId = merchant?.merchantId
    val generation = session.authGeneration
    // Each piece of screen state is keyed on the full identity, so a draft, banner or result from
    // one user, generation or merchant is dropped as soon as any of them changes.
    var load by remember(signedIn, generation, merchantKey, merchantId, selectionVersion) { mutableStateOf<KnowledgeLoad>(KnowledgeLoad.Loading) }
    var draft by remember(signedIn, generation, merchantKey, merchantId, selectionVersion) { mutableStateOf<KnowledgeDraft?>(null) }
    var saving by remember(signedIn, generation, merchantKey, merchantId, selectionVersion) { mutableStateOf(false) }
    var bannerRes by remember(signedIn, generation, merchantKey, merchantId, selectionVersion) { mutableStateOf<Int?>(null) }
    var reloadNonce by remember(signedIn, generation, merchantKey, merchantId, selectionVersion) { mutableStateOf(0) }
    // The wilayat catalog is not keyed on identity; it loads once per application context and
    // feeds the zone labels.
    var catalog by remember { mutableStateOf<OmanWilayatCatalog?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(ctx.applicationContext) {
        catalog = OmanLocationCatalogCache.load(ctx.applicationContext).wilayats
    }
    // Options are rebuilt only when the catalog changes, starting from whatever
    // coverageWilayatOptions returns for null.
    val wilayats = remember(catalog) { coverageWilayatOptions(catalog) }

    // Whether the signed-in user, generation, active merchant and selection are still the ones
    // this work started for.
    fun current(
        identity: String?,
        generation: Long,
        key: String?,
        merchantId: String?,
        merchant: UserContext?,
        selectionVersion: Long,
    ): Boolean {
        // Reads the flows' live values rather than the collected state, so a change that has not
        // yet recomposed is still caught.
        val nowSession = model.backend.session.state.value
        val now = model.backend.contexts.active.value
        // Every part must hold: a signed-in, verified session for the same user and generation, an
        // active pro context with the same key, merchant id and role, an unchanged selection
        // version, and that context still in the list.
        return identity != null && nowSession.signedIn &&
            nowSession.verifiedUserId == identity && nowSession.userId == identity &&
            nowSession.authGeneration == generation &&
            now != null && now.kind == "pro" && now.key == key && now.merchantId == merchantId &&
            now.role == merchant?.role &&
            model.backend.contexts.selectionVersion == selectionVersion &&
            model.backend.contexts.contexts.value.any {
                it.key == key && it.merchantId == merchantId && it.role == merchant?.role
            }
    }

    // Runs on first show, on any identity change and on each Retry or Reload, which bumps
    // reloadNonce.
    LaunchedEffect(signedIn, generation, merchantKey, merchantId, selectionVersion, reloadNonce) {
        // State is cleared before checking, so a stale Ready, draft or banner never shows while a
        // new load is pending.
        load = KnowledgeLoad.Loading
        bannerRes = null
        draft = null
        // Without a user, merchant key or id the effect stops at Loading; authedLoad then shows
        // Forbidden if user or merchant is missing.
        if (signedIn == null || merchantKey == null || merchantId == null ||
            !current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)
        ) return@LaunchedEffect
        // The fetch is wrapped in the backend account gate keyed by merchant and user, and the
        // gate is given the same currency check.
        val result = loadKnowledge {
            model.backend.activeAccountGate(generation, "pro:$merchantKey:$signedIn") {
                current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)
            }.allowed { model.backend.pro.proKnowledge() }
        }
        // A result is kept only if the identity still matches after the suspend, so a late answer
        // for a previous merchant or role is discarded.
        if (current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)) load = result
    }

    fun save() {
        // With no draft open there is nothing to send.
        val sending = draft ?: return
        // A second tap while a save runs, an invalid length, or a changed identity all make the
        // call do nothing.
        if (!saving && knowledgeNoteSendable(sending.text) &&
            current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)
        ) {
            // Saving locks the editor, Cancel, Add and text input until the finally block clears
            // it.
            saving = true
            bannerRes = null
            // The save runs in the composition's scope, so leaving the screen cancels it and the
            // rethrown cancellation skips the outcome handling.
            scope.launch {
                try {
                    val outcome = saveKnowledgeNote {
                        model.backend.activeAccountGate(generation, "pro-knowledge:$merchantKey:$signedIn") {
                            current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)
                        }.allowed { model.backend.pro.addProKnowledgeNote(sending.body()) }
                    }
                    // As with the load, an outcome for an identity that is no longer active is
                    // ignored.
                    if (current(signedIn, generation, merchantKey, merchantId, merchant, selectionVersion)) {
                        when (outcome) {
                            is KnowledgeSave.Saved -> {
                                (load as? KnowledgeLoad.Ready)?.let {
                                    // The note is added only to a Ready load; if the load has
                                    // meanwhile become anything else, the saved note is not shown
                                    // until the next load.
                                    load = KnowledgeLoad.Ready(it.knowledge.withNote(outcome.note))
                                }
                                // Closing the draft after success means the next note starts with
                                // a fresh id.
                                draft = null
                            }
                            // Forbidden and Unavailable replace the whole load, so the card and
                            // its open draft disappear from view.
                            KnowledgeSave.Forbidden -> load = KnowledgeLoad.Forbidden
                            KnowledgeSave.Unavailable -> load = KnowledgeLoad.Unavailable
                            // The draft stays open with its text; the banner offers Reload so the
                            // owner sees the current list of facts.
                            KnowledgeSave.ItemGone -> {
                                bannerRes = R.string.kn_note_item_gone
                            }
                            // The sent snapshot is used rather than the live draft, since input
                            // was locked during the save.
                            KnowledgeSave.Conflict -> {
                                // Keep the text under a new id; the owner saves again.
                                draft = sending.copy(clientNoteId = newId(), tried = false)
                                bannerRes = R.string.kn_note_conflict
                            }
                            KnowledgeSave.Failed -> {
                                // The draft that still holds the sent id is marked tried; an
                                // unchanged retry then resends that id, while the first edit that
                                // changes the text gets a new one through edited.
                                draft = draft?.takeIf { it.clientNoteId == sending.clientNoteId }?.copy(tried = true)
                                bannerRes = R.string.kn_note_failed
                            }
                        }
                    }
                } finally { saving = false }
            }
        }
    }

    // Without both a verified user and a listed merchant, the screen shows no access.
    val authedLoad = if (merchant != null && signedIn != null) load else KnowledgeLoad.Forbidden

    // The language setting drives zone labels, while dates use the device configuration locale.
    val arabic = model.language == "ar"
    ProKnowledgeScreen(
        load = authedLoad,
        options = wilayats,
        arabic = arabic,
        draft = draft,
        saving = saving,
        error = bannerRes,
        onAdd = { itemKey ->
            if (!saving && draft?.itemKey != itemKey) {
                // Opening a form on another item replaces any open draft, so only one note form
                // exists at a time; reopening the same item keeps its text.
                draft = KnowledgeDraft(itemKey = itemKey)
                bannerRes = null
            }
        },
        onText = { value -> if (!saving) draft = draft?.edited(value) },
        onSave = { save() },
        onCancel = { if (!saving) { draft = null; bannerRes = null } },
        onReload = { reloadNonce++ },
        onBack = onBack,
    )
}

@Composable
internal fun ProKnowledgeScreen(
    load: KnowledgeLoad,
    options: List<PlaceWilayatOption>,
    arabic: Boolean,
    draft: KnowledgeDraft?,
    saving: Boolean,
    error: Int?,
    onAdd: (String) -> Unit,
    onText: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onReload: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // The first configured locale is used for dates and number formatting, with the JVM default
    // when the list is empty.
    val locale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0] ?: Locale.getDefault()
    TikramScreen {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            BackButton(onBack)
            SectionTitle(stringResource(R.string.kn_title))
            // Only this inner column scrolls; the back button and title stay fixed above it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .testTag("knowledge-scroll"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each outcome gets one distinct view; only Failed offers Retry, which bumps
                // reloadNonce to rerun the load effect.
                when (load) {
                    KnowledgeLoad.Loading -> TikramText(
                        stringResource(R.string.kn_loading),
                        TikramType.bodyMedium,
                    )
                    KnowledgeLoad.Unavailable -> Banner(
                        stringResource(R.string.kn_unavailable),
                        modifier = Modifier.testTag("knowledge-unavailable"),
                    )
                    KnowledgeLoad.Forbidden -> Banner(
                        stringResource(R.string.kn_no_access),
                        modifier = Modifier.testTag("knowledge-forbidden"),
                    )
                    KnowledgeLoad.Failed -> Banner(
                        stringResource(R.string.kn_load_failed),
                        kind = BannerKind.Error,
                    ) { GhostButton(stringResource(R.string.kn_retry), onReload) }
                    is KnowledgeLoad.Ready -> {
                        BodyText(stringResource(R.string.kn_intro), muted = true)
                        // Items of unknown kinds are dropped here, and their notes reappear in the
                        // earlier-notes section below.
                        val items = knowledgeShownItems(load.knowledge)
                        if (items.isEmpty()) {
                            BodyText(
                                stringResource(R.string.kn_empty),
                                modifier = Modifier.testTag("knowledge-empty"),
                            )
                        }
                        // Server order is kept; each card receives only the notes whose item key
                        // matches its own.
                        items.forEach { item ->
                            val notes = load.knowledge.notes.filter { it.itemKey == item.key }
                            // Items without a zone pass null, which knowledgeWords turns into an
                            // empty string in the too-far title.
                            val zone = item.zone?.let { knowledgeZoneLabel(it, options, arabic) }
                            // Every card gets the shared callbacks, but only the card whose key
                            // matches the draft receives the draft and the banner.
                            KnowledgeItemCard(
                                item = item,
                                notes = notes,
                                zone = zone,
                                locale = locale,
                                draft = draft?.takeIf { it.itemKey == item.key },
                                saving = saving,
                                // The banner belongs to the item whose save it answers.
                                error = error.takeIf { draft?.itemKey == item.key },
                                onAdd = { onAdd(item.key) },
                                onText = onText,
                                onSave = onSave,
                                onCancel = onCancel,
                                onReload = onReload,
                            )
                        }
                        // Earlier notes are read-only: they are listed after all cards, with no
                        // form to add to them.
                        val earlier = knowledgeEarlierNotes(load.knowledge)
                        if (earlier.isNotEmpty()) {
                            TikramText(
                                stringResource(R.string.kn_older_notes),
                                TikramType.titleMedium,
                                color = colors.ink,
                            )
                            earlier.forEach { KnowledgeNoteRow(it, locale) }
                        }
                    }
                }
            }
        }
    }
}

/** One fact, described plainly, with its notes and a note form. */
@Composable
private fun KnowledgeItemCard(
    item: ProKnowledgeItem,
    notes: List<ProKnowledgeNote>,
    zone: String?,
    locale: Locale,
    draft: KnowledgeDraft?,
    saving: Boolean,
    error: Int?,
    onAdd: () -> Unit,
    onText: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onReload: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // Title and lines come from the item's kind; only known kinds reach this card.
    val (title, lines) = knowledgeWords(item, zone, locale)
    // Tags carry the item key so each card can be found on its own.
    TikramCard(modifier = Modifier.fillMaxWidth().testTag("knowledge-item-${item.key}")) {
        TikramText(title, TikramType.titleMedium, color = colors.ink, fontWeight = FontWeight.SemiBold)
        lines.forEach { line -> BodyText(line, modifier = Modifier.padding(top = 4.dp)) }
        // Whether matching uses this fact.
        val (chipBg, chipFg) =
            if (item.usedInMatching) colors.honeyContainer to colors.honeyText
            else colors.chip to colors.ink2
        // The chip shows whether matching uses the fact, in honey colors when it does and neutral
        // ones when it does not.
        TikramText(
            stringResource(if (item.usedInMatching) R.string.kn_used else R.string.kn_not_used),
            TikramType.bodyMedium,
            color = chipFg,
            modifier = Modifier
                .padding(top = 8.dp)
                .background(chipBg, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // The notes are drawn in the order the load holds them, so a newly saved note appears
        // first.
        notes.forEach { KnowledgeNoteRow(it, locale, modifier = Modifier.padding(top = 8.dp)) }
        // The add button gives way to the editor only on the card that owns the draft; on the
        // other cards it stays, disabled while a save is running.
        if (draft == null) {
            GhostButton(
                stringResource(R.string.kn_add_side),
                onClick = onAdd,
                modifier = Modifier.testTag("knowledge-add-${item.key}"),
                enabled = !saving,
            )
        } else {
            KnowledgeNoteEditor(draft, saving, error, onText, onSave, onCancel, onReload)
        }
    }
}

/** The note editor: a field, a character count, an error banner, Save and Cancel. */
@Composable
private fun KnowledgeNoteEditor(
    draft: KnowledgeDraft,
    saving: Boolean,
    error: Int?,
    onText: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onReload: () -> Unit,
) {
    val colors = LocalTikramColors.current
    val label = stringResource(R.string.kn_note_label)
    // The count uses trimmed code points, the same measure knowledgeNoteSendable checks, so what
    // the count says and whether Save is enabled always agree.
    val n = knowledgeNoteLength(draft.text)
    Column(
        modifier = Modifier.padding(top = 12.dp).testTag("knowledge-editor"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TikramText(label, TikramType.titleMedium, color = colors.ink)
        BodyText(stringResource(R.string.kn_note_hint), muted = true)
        // The field stays editable until a save starts; the label doubles as its accessibility
        // description.
        GrowingField(
            draft.text,
            onText,
            Modifier
                .background(colors.cardLow, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .semantics { contentDescription = label }
                .testTag("knowledge-note-field"),
            !saving,
            3,
            6,
        )
        // Past the cap, the count gives way to an error.
        if (n > 500) {
            BodyText(
                stringResource(R.string.kn_note_too_long, 500),
                color = colors.error,
            )
        } else {
            BodyText(
                stringResource(R.string.kn_note_count, n, 500),
                muted = true,
            )
        }
        // Any banner string can arrive here; Failed gets no button because Save itself retries
        // with the same id.
        error?.let { res ->
            Banner(
                stringResource(res),
                kind = BannerKind.Error,
                modifier = Modifier.testTag("knowledge-note-error"),
            ) {
                // A failed save is retried with Save; other errors offer a reload.
                if (res != R.string.kn_note_failed) GhostButton(stringResource(R.string.kn_reload), onReload)
            }
        }
        // Save is enabled only when not saving and the trimmed text is 1 to 500 code points, so "
        // " or 501 code points leave it off.
        TonalButton(
            stringResource(if (saving) R.string.kn_note_saving else R.string.kn_note_save),
            onClick = onSave,
            enabled = !saving && knowledgeNoteSendable(draft.text),
            modifier = Modifier.testTag("knowledge-note-save"),
        )
        GhostButton(stringResource(R.string.kn_note_cancel), onClick = onCancel, enabled = !saving)
    }
}

/** One saved note, dated and marked as the owner's own or the team's. */
@Composable
private fun KnowledgeNoteRow(note: ProKnowledgeNote, locale: Locale, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // When the timestamp does not parse, its first ten characters stand in for the date.
    val date = knowledgeDay(note.createdAt, locale) ?: note.createdAt.take(10)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.cardLow, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("knowledge-note-${note.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The owner's own notes and notes from others use different strings, each given the same
        // date.
        TikramText(
            stringResource(if (note.mine) R.string.kn_note_you else R.string.kn_note_team, date),
            TikramType.bodyMedium,
            color = colors.ink2,
        )
        BodyText(note.text, color = colors.ink)
    }
}

/** A fact's title and lines, each number only where it was given. */
@Composable
private fun knowledgeWords(
    item: ProKnowledgeItem,
    zone: String?,
    locale: Locale,
): Pair<String, List<String>> = when (item.kind) {
    "too_far" -> stringResource(R.string.kn_too_far_title, zone.orEmpty()) to buildList {
        // The count line appears only when the server sent a count.
        item.count?.let { add(stringResource(R.string.kn_too_far_count, it.toInt())) }
        // A null paused flag is read as open; only an explicit true shows a paused line.
        if (item.paused != true) {
            add(stringResource(R.string.kn_too_far_open))
        } else {
            // A paused item with a readable end date names that day; otherwise it shows the
            // undated paused text.
            val until = knowledgeDay(item.pausedUntil, locale)
            add(
                if (until != null) stringResource(R.string.kn_too_far_paused, until)
                else stringResource(R.string.kn_too_far_paused_now),
            )
        }
    }
    "responsiveness" -> stringResource(R.string.kn_answers_title) to buildList {
        // The score arrives as basis points; shown as the percent the owner reads.
        item.scoreBp?.let { add(stringResource(R.string.kn_answers_score, (it / 100).toInt())) }
        // Missing answered or missed counts show as 0, so this line is always present.
        add(stringResource(R.string.kn_answers_counts, (item.answered ?: 0L).toInt(), (item.missed ?: 0L).toInt()))
        // The recent-window line appears only when a half-life is given.
        item.halfLifeDays?.let { add(stringResource(R.string.kn_answers_recent, it.toInt())) }
    }
    "declined" -> stringResource(R.string.kn_declined_title, declineReasonWords(item.reason)) to
        buildList { item.count?.let { add(stringResource(R.string.kn_declined_count, it.toInt())) } }
    else -> stringResource(R.string.kn_rating_title) to buildList {
        // An average is shown only with a positive rating count; an average of 4.26 over 7 ratings
        // reads "4.3" with the count 7, while a count of 0 or null shows the no-rating text.
        val avg = item.ratingAvg?.takeIf { (item.ratingCount ?: 0L) > 0L }
        add(
            if (avg != null) stringResource(R.string.kn_rating_stars, String.format(locale, "%.1f", avg), (item.ratingCount ?: 0L).toInt())
            else stringResource(R.string.kn_rating_none),
        )
        // Jobs done always shows, defaulting to 0.
        add(stringResource(R.string.kn_jobs_done, (item.jobsDone ?: 0L).toInt()))
    }
}

/** The member-facing words for a decline reason; unknown or missing reasons get the generic one. */
@Composable
private fun declineReasonWords(reason: String?): String = stringResource(
    when (reason) {
        "too_far" -> R.string.pri_decline_too_far
        "no_capacity" -> R.string.pri_decline_no_capacity
        "other" -> R.string.pri_decline_other
        "not_my_trade" -> R.string.pri_decline_not_trade
        else -> R.string.kn_declined_other
    },
)
