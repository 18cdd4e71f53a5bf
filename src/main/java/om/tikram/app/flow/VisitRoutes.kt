package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.job.BookedHomeUi
import om.tikram.app.feature.job.DirectPayUi
import om.tikram.app.feature.job.TechUi
import om.tikram.app.feature.job.directPayTotalBaisa
import om.tikram.app.feature.job.directPayUi

/**
 * The job the model points at, live. Loading while no id is known.
 */
@Composable
internal fun rememberJob(m: FlowModel): Remote<Job> {
    val id = m.jobId
    val remote by rememberRemote(id) {
        if (id == null) flowOf(Remote.Loading)
        else m.backend.jobs.job(id)
    }
    return remote
}

/** Build a [DirectPayUi] from a job; the total is left out when [withAmount] is false. */
internal fun directPayOf(m: FlowModel, job: Job, withAmount: Boolean = true) = directPayUi(
    job.directMethod,
    job.directDetail,
    if (withAmount) directPayTotalBaisa(job.price, m.currentHouseholdAccess().showPrices) else null,
)

/**
 * The payment intent for the model's intent id, else the job's stored `paymentIntentId`,
 * live. Loading while neither is known.
 */
@Composable
internal fun rememberIntent(m: FlowModel, job: Job?): Remote<PaymentIntent> {
    // The model's intent id wins over the one stored on the job.
    val id = m.intentId ?: job?.paymentIntentId
    val remote by rememberRemote(id) {
        if (id == null) flowOf(Remote.Loading)
        else m.backend.jobs.paymentIntent(id)
    }
    return remote
}

/** The pro shown for a job: first name, full name, avatar, company, and the company's first two words. */
fun techOf(job: Job): TechUi {
    // The short company name keeps the first two space-separated words, e.g. "Al Noor Cleaning
    // Services" gives "Al Noor".
    val company = merchantDisplayName(job.merchantName)
    val name = proDisplayName(job.technician?.displayName, job.merchantName)
    return TechUi(
        firstName(name),
        name,
        avatarFor(job.technician),
        company,
        company.split(' ').take(2).joinToString(" "),
    )
}

/**
 * Hands the loaded job to [FlowModel.followJob] whenever its id, status, verification,
 * the resume state or the confirmed cancellation scope changes. Does nothing until the job has loaded.
 */
@Composable
internal fun FollowJob(m: FlowModel, remote: Remote<Job>, current: String, open: (String) -> Unit) {
    // Returning early takes the effect out of composition, so if the job drops back to not loaded,
    // a running followJob is cancelled.
    val job = remote.valueOrNull ?: return
    val verified = m.isVerified(job)
    // Only these keys restart the effect; a new current route or open callback by itself does not
    // call followJob again.
    LaunchedEffect(job.id, job.status, verified, m.resuming, m.confirmedJobCancellationScope) {
        m.followJob(job, current, open)
    }
}

/** The latest non-blank moments-line time for any of [kinds], on the Muscat clock, or null. */
internal fun timeOf(timeline: List<TimelineEntry>, vararg kinds: String): String? =
    timeline.asReversed().firstNotNullOfOrNull { e ->
        e.at?.takeIf { e.kind in kinds }?.let { muscatTime(it) }?.takeUnless { it.isBlank() }
    }

/**
 * The booked home line for a job: the home's label (else the household's name, else the
 * default home title), its area and landmark, and whether a PIN is set. Null while the
 * household has not loaded and the job has no at-once pin.
 */
@Composable
internal fun bookedHome(job: Job, household: Remote<Household>): BookedHomeUi? {
    val home = household.valueOrNull
    // A Ready household goes on to jobHome even when it holds no value, using an empty home list;
    // null comes back only while it is still unloaded and the job has no at-once pin.
    if (!job.atOncePin && home == null && household !is Remote.Ready) return null
    return when (val known = jobHome(job.homeId, home?.homes.orEmpty(), job.atOncePin)) {
        JobHome.Pinned -> BookedHomeUi.Pinned
        JobHome.Unknown -> BookedHomeUi.Unknown
        is JobHome.Known -> {
            val h = known.home
            // Blank parts are dropped, e.g. area "Al Khuwair" and a blank wilayat give "Al
            // Khuwair"; both blank gives null.
            val area = listOfNotNull(h.area?.takeUnless(String::isBlank), h.wilayat?.takeUnless(String::isBlank))
                .joinToString(" · ").takeUnless(String::isBlank)
            BookedHomeUi.Known(
                h.label?.takeUnless(String::isBlank)
                    ?: home?.name?.takeUnless(String::isBlank)
                    ?: stringResource(R.string.hm_home_title),
                listOfNotNull(area, h.landmark?.takeUnless(String::isBlank)).joinToString(" · ").takeUnless(String::isBlank),
                h.pinSet,
            )
        }
    }
}

/** Arms the job-linked concern with the job's pro, then opens the concern screen. */
internal fun openJobConcern(m: FlowModel, job: Job, go: (String) -> Unit) {
    val tech = techOf(job)
    armJobConcern(m, job, tech.name, tech.company, tech.avatar)
    go("mt-concern")
}
