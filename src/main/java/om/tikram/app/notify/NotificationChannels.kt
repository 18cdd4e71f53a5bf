/*
 * Declares the app's notification channel groups and channels as a fixed table of specs and
 * registers them with Android. The sink-based `install` walks the table with no platform types,
 * turning each resource id into text through the supplied resolver. The `Context` overload plugs
 * in a sink that builds compat objects into two lists, then hands them to
 * `NotificationManagerCompat` in two batch calls, groups before channels. `spec` looks up one
 * channel's entry by id.
 */
package om.tikram.app.notify

import android.content.Context
import android.content.res.Resources
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationManagerCompat
import om.tikram.app.R

/**
 * The client-side notification channel table.
 *
 * [install] names every channel through a [ChannelSink] and a string resolver,
 * so the table can be walked without a `Context`; the platform wiring is the
 * adapter in the `Context` overload.
 */
object NotificationChannels {

    // Channel importance levels (NotificationManager.IMPORTANCE_*).
    private const val HIGH = 4
    private const val DEFAULT = 3
    private const val LOW = 2

    /**
     * Channel ids are the keys Android stores channels under, so changing one of these strings
     * registers a separate channel under the new id.
     */
    const val MESSAGES = "messages"
    const val OFFERS = "offers"
    const val VISIT = "visit"
    const val LEADS = "leads"
    const val JOBS = "jobs"
    const val APPROVALS = "approvals"
    const val MONEY = "money"
    const val HOUSEHOLD = "household"
    const val BAYTI = "bayti"
    const val DONE = "done"
    const val LIVE = "live"
    const val PAYOUTS = "payouts"

    /** Channel groups. */
    const val GROUP_HOME = "home"
    const val GROUP_WORK = "work"

    val GROUPS = listOf(
        GroupSpec(GROUP_HOME, R.string.ntf_group_home),
        GroupSpec(GROUP_WORK, R.string.ntf_group_work),
    )

    /**
     * Each id appears once, and list order is the order the channels are created. MESSAGES and
     * LIVE have a null group, so they stay outside both groups. Only LIVE passes `showBadge =
     * false`.
     */
    val ALL = listOf(
        ChannelSpec(OFFERS, HIGH, GROUP_HOME, R.string.ntf_ch_offers, R.string.ntf_ch_offers_desc),
        ChannelSpec(VISIT, HIGH, GROUP_HOME, R.string.ntf_ch_visit, R.string.ntf_ch_visit_desc_msg),
        ChannelSpec(APPROVALS, HIGH, GROUP_HOME, R.string.ntf_ch_approvals, R.string.ntf_ch_approvals_desc),
        ChannelSpec(MONEY, DEFAULT, GROUP_HOME, R.string.ntf_ch_money, R.string.ntf_ch_money_desc),
        ChannelSpec(DONE, DEFAULT, GROUP_HOME, R.string.ntf_ch_done, R.string.ntf_ch_done_desc),
        ChannelSpec(MESSAGES, HIGH, null, R.string.ntf_ch_messages, R.string.ntf_ch_messages_desc),
        ChannelSpec(BAYTI, LOW, GROUP_HOME, R.string.ntf_ch_bayti, R.string.ntf_ch_bayti_desc),
        ChannelSpec(LIVE, LOW, null, R.string.ntf_ch_live, R.string.ntf_ch_live_desc, showBadge = false),
        ChannelSpec(LEADS, HIGH, GROUP_WORK, R.string.ntf_ch_leads, R.string.ntf_ch_leads_desc),
        ChannelSpec(JOBS, HIGH, GROUP_WORK, R.string.ntf_ch_jobs, R.string.ntf_ch_jobs_desc),
        ChannelSpec(PAYOUTS, DEFAULT, GROUP_WORK, R.string.ntf_ch_payouts, R.string.ntf_ch_payouts_desc),
        ChannelSpec(HOUSEHOLD, DEFAULT, GROUP_HOME, R.string.ntf_ch_household, R.string.ntf_ch_household_desc),
    )

    /**
     * `first` throws `NoSuchElementException` when nothing matches. For example, `spec(LIVE)`
     * returns the LIVE entry, but a group id such as `spec(GROUP_HOME)` throws because groups are
     * not in ALL.
     */
    fun spec(id: String): ChannelSpec = ALL.first { it.id == id }

    /**
     * Walks the whole table once, groups first, resolving every label through
     * [text].
     */
    fun install(sink: ChannelSink, text: (Int) -> String) {
        // Groups are passed to the sink before any channel, so a sink sees every group id before a
        // channel that refers to it.
        GROUPS.forEach { sink.group(it, text(it.name)) }
        ALL.forEach { sink.channel(it, text(it.name), text(it.description)) }
    }

    /**
     * Creates all groups and channels. Creating an existing channel again only
     * updates its name and description; Android keeps the importance from the
     * first creation.
     */
    fun install(context: Context, resources: Resources = context.resources) {
        val manager = NotificationManagerCompat.from(context)
        val groups = ArrayList<NotificationChannelGroupCompat>()
        val channels = ArrayList<NotificationChannelCompat>()
        // The sink only collects built objects into the lists, so nothing reaches the manager
        // until the whole table has been walked.
        install(
            object : ChannelSink {
                override fun group(spec: GroupSpec, name: String) {
                    groups += NotificationChannelGroupCompat.Builder(spec.id).setName(name).build()
                }

                override fun channel(spec: ChannelSpec, name: String, description: String) {
                    val builder = NotificationChannelCompat.Builder(spec.id, spec.importance)
                        .setName(name)
                        .setDescription(description)
                        .setShowBadge(spec.showBadge)
                    // When `spec.group` is null, `setGroup` is never called and the channel is
                    // left ungrouped.
                    spec.group?.let(builder::setGroup)
                    channels += builder.build()
                }
            },
            resources::getString,
        )
        // Groups are registered first so each channel's group id already exists when the channels
        // are created.
        manager.createNotificationChannelGroupsCompat(groups)
        manager.createNotificationChannelsCompat(channels)
    }
}
