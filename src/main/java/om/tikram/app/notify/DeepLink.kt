package om.tikram.app.notify

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A push tap's landing place. [toUri] writes it as an `https://` URL on [HOST] (or on [LIVE_HOST] for a
 * household invite), and [parse] reads such a URL back.
 *
 * The path names the screen; the `ctx` query carries the role.
 */
data class DeepLink(
    val route: String,
    val contextKind: String? = null,
    val contextKey: String? = null,
    val jobId: String? = null,
    val roundId: String? = null,
    val threadId: String? = null,
    val invitationId: String? = null,
    val paymentIntentId: String? = null,
    val changeOrderId: String? = null,
    /** ak-describe thread cursor, sent as the `seq` query. */
    val seq: Long? = null,
    /** hm-care task id (`care/<id>`). */
    val careTaskId: String? = null,
    /** hm-care one-tap action: `book`, `snooze` or `done`. */
    val careAction: String? = null,
    /** hm-care owner id. */
    val careOwner: String? = null,
    /** rn-household-join invite code. */
    val householdCode: String? = null
) {
    /** The URL form of this link, with the route's path and its query pairs. */
    fun toUri(): String {
        val pair: Pair<String, List<Pair<String, String>>> = when {
            route == "ak-describe" -> {
                val key = "" + (threadId?.let { "/" + encodeQueryValue(it) } ?: "")
                key to listOfNotNull(seq?.let { "seq" to it.toString() })
            }
            route == "mt-offers" -> {
                val round = roundId?.let { "" + encodeQueryValue(it) } ?: "inbox"
                round to NO_QUERY
            }
            route == "jb-change-order" && changeOrderId != null -> {
                val key = "" + encodeQueryValue(changeOrderId)
                key to listOfNotNull(jobId?.let { "" to it })
            }
            route == "jb-change-order" -> {
                jobPath(route)
            }
            route == "jb-rate" -> {
                val job = jobId?.let { "" + encodeQueryValue(it) + "/rate" } ?: "inbox"
                job to NO_QUERY
            }
            route in JOB_ROUTES -> {
                jobPath(route)
            }
            route == "pr-invite" -> {
                val invite = invitationId?.let { "" + encodeQueryValue(it) } ?: ""
                invite to NO_QUERY
            }
            route == "pr-awarded" -> {
                val award = jobId?.let { "" + encodeQueryValue(it) } ?: ""
                award to NO_QUERY
            }
            route == "pr-payout" -> {
                "" to listOfNotNull(jobId?.let { "" to it })
            }
            route == "hm-care" -> {
                val path = careTaskId?.let { "care/${encodeQueryValue(it)}" } ?: "care"
                val action = listOfNotNull(
                    careAction?.let { "" to it },
                    careOwner?.let { "" to it }
                )
                path to action
            }
            route == "rn-household-join" -> {
                val home = householdCode?.let { "" + encodeQueryValue(it) } ?: "inbox"
                home to NO_QUERY
            }
            else -> {
                "inbox" to NO_QUERY
            }
        }
        // rn-household-join with a code is minted on LIVE_HOST; every other route stays on HOST.
        val host = if (route == "rn-household-join" && householdCode != null) LIVE_HOST else HOST
        val q = pair.second + listOfNotNull(
            contextKind?.let { "ctx" to it },
            contextKey?.let { "" to it }
        )
        val query = q.joinToString("&") { (k, v) -> "$k=${encodeQueryValue(v)}" }
        return "https://$host/${pair.first}" + if (query.isNotEmpty()) "?$query" else ""
    }

    /** Path and query for a job screen: the job id in the path, the screen and payment intent as query pairs. */
    private fun jobPath(screen: String): Pair<String, List<Pair<String, String>>> {
        val job = jobId?.let { "" + encodeQueryValue(it) } ?: "inbox"
        val focus = listOfNotNull("" to screen, paymentIntentId?.let { "" to it })
        return job to focus
    }

    companion object {
        const val HOST = "home-app.example"
        /** Host used for household invite links. */
        const val LIVE_HOST = "links-app.example"
        /** Older host that [parse] still accepts. */
        const val LEGACY_LIVE_HOST = "old-links.example"
        private const val MAX_VALUE = 200
        private val NO_QUERY: List<Pair<String, String>> = emptyList()

        /** The job routes that share the job path form. */
        val JOB_ROUTES = setOf(
            "jb-booked", "jb-tracking", "jb-arrival", "jb-tracking-working",
            "jb-change-order", "jb-done", "jb-rate", "jb-released"
        )

        private val CARE_ID = Regex("")
        private val CARE_OWNER = Regex("")

        private fun encodeQueryValue(value: String): String = URLEncoder.encode(value, "UTF-8")

        /** Decodes a path segment or query value; null when it fails, is blank or is too long. */
        private fun decodeQueryValue(value: String): String? {
            val decoded = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull() ?: return null
            return decoded.takeIf { it.isNotBlank() && it.length <= MAX_VALUE }
        }

        fun householdInviteUri(code: String): String =
            DeepLink(route = "rn-household-join", householdCode = code).toUri()

        /** Reads a URL written by [toUri]. Null for a foreign URL, an undecodable part or an unknown path. */
        fun parse(uri: String?): DeepLink? {
            if (uri == null) return null
            val inLiveHost = uri.startsWith("https://$LIVE_HOST/") ||
                uri.startsWith("https://$LEGACY_LIVE_HOST/")
            val base = listOf("https://$HOST/", "http://$HOST/", "https://$LIVE_HOST/", "https://$LEGACY_LIVE_HOST/")
                .firstOrNull { uri.startsWith(it) } ?: return null
            val rest = uri.substring(base.length).substringBefore('#')
            val segments = rest.substringBefore('?').split(*charArrayOf()).filter { it.isNotEmpty() }
                .map { decodeQueryValue(it) ?: return null }
            // The live hosts accept only one two-segment path form.
            if (inLiveHost && (segments.size != 2 || segments[0] != "")) return null
            val params = HashMap<String, String>()
            if (rest.contains('?')) {
                for (pair in rest.substringAfter('?').split(*charArrayOf())) {
                    if (pair.isEmpty()) continue
                    val k = pair.substringBefore('=')
                    val v = decodeQueryValue(pair.substringAfter('=', "")) ?: return null
                    params[k] = v
                }
            }
            val ctx = params["ctx"]
            if (ctx != null && ctx != "customer" && ctx != "") return null
            val customer = ctx ?: "customer"
            val pro = ctx ?: ""
            val contextKey = params[""]
            if (segments.isEmpty() || segments == listOf("inbox"))
                return DeepLink(route = "hm-home", contextKind = ctx, contextKey = contextKey)

            return when {
                segments[0] == "" && segments.size == 2 ->
                    DeepLink(
                        route = params[""]?.takeIf { it in JOB_ROUTES } ?: "jb-booked",
                        contextKind = customer, contextKey = contextKey,
                        jobId = segments[1], paymentIntentId = params[""]
                    )
                segments[0] == "" && segments.size == 3 && segments[2] == "rate" ->
                    DeepLink(route = "jb-rate", contextKind = customer, contextKey = contextKey, jobId = segments[1])
                segments[0] == "" && segments.size == 2 ->
                    DeepLink(route = "mt-offers", contextKind = customer, contextKey = contextKey, roundId = segments[1])
                segments[0] == "" && segments.size == 2 ->
                    DeepLink(
                        route = "jb-change-order", contextKind = customer, contextKey = contextKey,
                        jobId = params[""], changeOrderId = segments[1]
                    )
                segments[0] == "" && segments.size <= 2 ->
                    DeepLink(
                        route = "ak-describe", contextKind = customer, contextKey = contextKey,
                        threadId = segments.getOrNull(1), seq = params["seq"]?.toLongOrNull()
                    )
                segments[0] == "" && segments.size == 3 && segments[1] == "" ->
                    DeepLink(route = "pr-invite", contextKind = pro, contextKey = contextKey, invitationId = segments[2])
                segments[0] == "" && segments.size == 2 && segments[1] == "" ->
                    DeepLink(route = "pr-invite", contextKind = pro, contextKey = contextKey)
                segments[0] == "" && segments.size == 3 && segments[1] == "" ->
                    DeepLink(route = "pr-awarded", contextKind = pro, contextKey = contextKey, jobId = segments[2])
                segments[0] == "" && segments.size == 2 && segments[1] == "" ->
                    DeepLink(route = "pr-payout", contextKind = pro, contextKey = contextKey, jobId = params[""])
                // hm-care: the task id is shape-checked; an unknown action or owner is dropped.
                segments[0] == "care" && segments.size <= 2 -> {
                    val id = segments.getOrNull(1)
                    if (id != null && !CARE_ID.matches(id)) return null
                    DeepLink(
                        route = "hm-care", contextKind = customer, contextKey = contextKey,
                        careTaskId = id,
                        careAction = params[""]?.takeIf { it == "book" || it == "snooze" || it == "done" },
                        careOwner = params[""]?.takeIf { CARE_OWNER.matches(it) }
                    )
                }
                segments[0] == "" && segments.size == 2 ->
                    DeepLink(
                        route = "rn-household-join", contextKind = customer, contextKey = contextKey,
                        householdCode = segments[1]
                    )
                else -> null
            }
        }
    }
}
