package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.Tracking
import om.tikram.app.feature.onboarding.HomeType
import om.tikram.app.feature.onboarding.LanguagePickerScreen
import om.tikram.app.feature.onboarding.wilayatOptions
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.roles.StaffVisit
import om.tikram.app.feature.roles.StyleScreen
import om.tikram.app.feature.roles.VisitStage
import om.tikram.app.feature.roles.isUnsetHomePhrase

/** Seeds the home editor state on [model] from the saved [home], or blank when there is none. */
internal fun seedHomeEditor(model: FlowModel, home: Home?) {
    // Clears what a previous edit left behind, such as errors, saving state and automatic values,
    // so a reopened editor starts fresh.
    model.invalidateHomePinSuggestion()
    model.homeError = null
    model.homeSaving = false
    model.homeWilayatAutomatic = null
    model.homeTownAutomatic = null
    model.homeAreaAutomatic = null
    // A pin is restored only when both coordinates are present. A home missing either one opens
    // with no pin.
    model.homePin =
        home?.takeIf { it.lat != null && it.lng != null }?.let { MapPin(it.lat!!, it.lng!!, it.pinAccuracyM) }
    // With no saved home, every field gets its default and the label, type and wilayat steps are
    // skipped.
    if (home == null) {
        model.homeName = null; model.homeType = HomeType.Villa
        model.homeWilayat = null; model.homeArea = ""; model.homeTown = ""; return
    }
    // A blank or placeholder house name stays unset, and an unknown property type falls back to Villa.
    model.homeName = home.label?.trim()?.takeIf { it.isNotEmpty() && !isUnsetHomePhrase(it) }
    model.homeType =
        when (home.type) {
            HomeType.Apartment.code -> HomeType.Apartment
            HomeType.Farmhouse.code -> HomeType.Farmhouse
            else -> HomeType.Villa
        }

    val savedWilayat = home.wilayat?.trim()
        ?.takeIf { it.isNotEmpty() && !isUnsetHomePhrase(it) }
    // Matching ignores case, and the preset's own code is what gets stored.
    val presetWilayat = savedWilayat?.let { code ->
        wilayatOptions.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }
    // A placeholder area becomes an empty string, the same as a missing one.
    val area = home.area?.trim().orEmpty().takeIf { !isUnsetHomePhrase(it) }.orEmpty()
    when {
        presetWilayat != null -> {
            model.homeWilayat = presetWilayat.code
            model.homeArea = area
            model.homeTown = ""
        }
        // A saved wilayat that matches no preset is shown as "other". Its text moves into the area
        // field, and the saved area moves into town. For example, wilayat "X" with area "Y"
        // becomes wilayat "other", area "X", town "Y".
        savedWilayat != null -> {
            model.homeWilayat = "other"
            model.homeArea = savedWilayat
            model.homeTown = area
        }
        else -> {
            model.homeWilayat = null
            model.homeArea = area
            model.homeTown = ""
        }
    }
}

/** Household Style. Staff and Guest see it read-only. */
@Composable
fun StyleRoute(model: FlowModel, back: () -> Unit) {
    val role = model.activeHouseholdRole()
    LaunchedEffect(role) {
        // Staff and Guest can't edit, but the style still loads.
        if (role == HouseholdRole.Staff || role == HouseholdRole.Guest) model.styleReadOnly = true
        model.loadHouseholdStyle()
    }
    // The load-failure card shows only while no style has loaded.
    StyleScreen(
        household = model.householdStyle,
        readOnly = model.styleReadOnly,
        saving = model.styleSaving,
        loadFailed = model.styleLoadFailed && model.householdStyle == null,
        onBack = back,
        onSave = { model.saveHouseholdStyle(it) },
        onRetry = { model.loadHouseholdStyle() },
    )
}

/** Me's language picker: the onboarding language screen, where both back and continue return. */
@Composable
fun MeLanguageRoute(language: String, onLanguage: (String) -> Unit, back: () -> Unit) =
    LanguagePickerScreen(state = languageState(language), onLanguage = onLanguage, onBack = back, onContinue = back)

/** The household owner's first name, shown on a pending approval. */
internal fun ownerOf(household: Household): String? = ownerFirstName(household)

@Composable
private fun stageLine(stage: VisitStage, tracking: Tracking?): String {
    val word = stringResource(
        when (stage) {
            VisitStage.Requested -> R.string.rn_pearl_requested
            VisitStage.Confirmed -> R.string.rn_pearl_confirmed
            VisitStage.OnTheWay -> R.string.rn_pearl_on_the_way
            VisitStage.AtTheDoor -> R.string.rn_pearl_arrived
            VisitStage.InProgress -> R.string.rn_pearl_in_progress
            VisitStage.Done -> R.string.rn_pearl_done
        },
    )
    // While the technician is on the way, the line carries the ETA.
    val eta = muscatTime(tracking?.eta?.startAt).takeIf { it.isNotBlank() }
    return if (stage == VisitStage.OnTheWay && eta != null) {
        stringResource(R.string.rn_eta_about, word, eta)
    } else {
        word
    }
}

@Composable
internal fun staffVisit(model: FlowModel, job: Job, tracking: Tracking?, owner: String?): StaffVisit {
    val stage = visitStageOf(job.pearl, job.status)
    val tech = job.technician?.displayName
    return StaffVisit(
        jobId = job.id,
        category = model.category.orEmpty(),
        title = job.title ?: job.reference.orEmpty(),
        techLine = listOfNotNull(JobRef.read(job.jobRef)?.let { stringResource(R.string.jobs_ref, it) }, tech, job.merchantName)
            .joinToString(" · "),
        techFirst = firstName(tech).ifBlank { stringResource(R.string.rn_staff_technician) },
        window = windowLabel(job.window),
        stage = stage,
        // An on-hold job shows the hold line instead of the visit stage.
        stageLine = if (jobOnHold(job.frozenReason)) stringResource(R.string.job_on_hold) else stageLine(stage, tracking),
        code = job.code,
        rules = emptyList(),
        verified = job.id in model.roles.verifiedJobs || stage == VisitStage.InProgress || stage == VisitStage.Done,
        // A job waiting on an approval names who can give it; otherwise null.
        approvalWait = if (job.status == "change_order_pending" || job.status == "awaiting_approval")
            stringResource(R.string.rn_staff_approval_wait, owner ?: stringResource(R.string.rn_jobs_owner_fallback))
        else null,
    )
}
