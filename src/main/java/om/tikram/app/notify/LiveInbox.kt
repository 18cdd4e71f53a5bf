package om.tikram.app.notify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

import om.tikram.app.events.Audience
import om.tikram.app.events.ServerEvent

/**
 * Observable in-app notification state, fed by [show] and read by the UI:
 * the banner, the jobs and unseen badges, the latest deep link and the Pro
 * inbox.
 *
 * [jobsBadge] drops to 0 on [jobsSeen]; [unseen], [latest] and the banner
 * clear on [opened]. Held in memory only.
 */
class LiveInbox {
    /**
     * Pre-incremented in show, so the first id is 1 and every id is unique within this instance.
     * Banners and Pro notes share these ids.
     */
    private var nextId = 0L

    var banner: BannerState? by mutableStateOf(null)
        private set

    var jobsBadge: Int by mutableIntStateOf(0)
        private set

    var unseen: Int by mutableIntStateOf(0)
        private set

    var latest: DeepLink? by mutableStateOf(null)
        private set

    /** A deep link waiting to be handled; set and cleared by callers. */
    var pendingLink: DeepLink? by mutableStateOf(null)

    /** The current ask moment; [roundStarted] sets or clears the round-started one. */
    var askMoment: AskMoment? by mutableStateOf(null)

    private val proNotes = mutableStateListOf<InboxNote>()

    /**
     * Returns the state list itself, typed read-only, so UI reads track later changes.
     */
    fun proInbox(): List<InboxNote> = proNotes

    /**
     * A positive count sets a RoundStarted moment. A null or non-positive count clears only a
     * RoundStarted moment and keeps any other kind.
     */
    fun roundStarted(invitedCount: Int?) {
        val n = invitedCount?.takeIf { it > 0 }
        askMoment = if (n != null) AskMoment.RoundStarted(n)
                    else askMoment.takeIf { it !is AskMoment.RoundStarted }
    }

    /**
     * A fresh notification worth showing: raises a banner, bumps the unseen
     * count, updates the latest deep link and counts toward the jobs badge
     * when [countsOnJobs] says so.
     */
    fun show(copy: Copy, link: DeepLink, event: ServerEvent) {
        val id = ++nextId
        banner = BannerState(copy, link, id)
        unseen++
        latest = link
        if (countsOnJobs(event)) jobsBadge++
        // Pro-audience events are also kept in the Pro inbox, newest first,
        // capped at PRO_INBOX_CAP entries.
        if (event.audience == Audience.Pro) {
            proNotes.add(
                0,
                InboxNote(
                    id = id,
                    title = copy.title,
                    body = copy.body,
                    link = link,
                    read = false,
                ),
            )
            // Newest notes sit at index 0, so trimming from the end drops the oldest. A 41st note
            // evicts the oldest one.
            while (proNotes.size > PRO_INBOX_CAP) proNotes.removeAt(proNotes.lastIndex)
        }
    }

    /** Mark one Pro inbox note read; does nothing if it is missing or already read. */
    fun markProRead(id: Long) {
        val i = proNotes.indexOfFirst { it.id == id }
        if (i >= 0 && !proNotes[i].read) {
            // Replaces the element instead of mutating it, so readers of the state list see the
            // change.
            proNotes[i] = proNotes[i].copy(read = true)
        }
    }

    /**
     * Clears only if the id matches the current banner, so dismissing an older banner never hides
     * a newer one from show.
     */
    fun dismissBanner(id: Long) {
        if (banner?.id == id) banner = null
    }

    /** Jobs were seen — clear the job badge, keep the rest. */
    fun jobsSeen() {
        jobsBadge = 0
    }

    /** The linked item was opened — clear banner, unseen count and latest link. */
    fun opened() {
        banner = null
        unseen = 0
        latest = null
    }

    companion object {
        /** Customer-audience events other than added messages count toward the jobs badge. */
        fun countsOnJobs(event: ServerEvent): Boolean =
            event.audience == Audience.Customer && event !is ServerEvent.MessageAdded
        private const val PRO_INBOX_CAP = 40
    }
}
