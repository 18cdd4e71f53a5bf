package om.tikram.app.notify

import android.content.Context
import org.json.JSONObject

/**
 * The [SeenState] of each context, kept on the phone so a background sweep diffs against what
 * was already seen, even after the process died.
 */
class SeenStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** What [contextKey] has seen; a fresh, uninitialized state when nothing was kept or it cannot be read. */
    fun load(contextKey: String?): SeenState {
        val text = prefs.getString(KEY_PREFIX + contextKey, null) ?: return SeenState()
        return try {
            val o = JSONObject(text)
            val intents = o.optJSONObject("intents")
            SeenState(
                initialized = o.optBoolean("initialized"),
                jobStatuses = strings(o.optJSONObject("jobs")),
                leadStatuses = strings(o.optJSONObject("leads")),
                intents = intents?.keys()?.asSequence()?.associateWith { id ->
                    val i = intents.getJSONObject(id)
                    WatchedIntent(id, i.optNullable("job_id"), i.optNullable("job_code"), i.optNullable("merchant_name"))
                }.orEmpty(),
            )
        } catch (_: Exception) {
            SeenState()
        }
    }

    fun save(contextKey: String?, state: SeenState) {
        val o = JSONObject()
            .put("initialized", state.initialized)
            .put("jobs", JSONObject(state.jobStatuses))
            .put("leads", JSONObject(state.leadStatuses))
            .put(
                "intents",
                JSONObject().apply {
                    state.intents.forEach { (id, i) ->
                        put(
                            id,
                            JSONObject()
                                .putOpt("job_id", i.jobId)
                                .putOpt("job_code", i.jobCode)
                                .putOpt("merchant_name", i.merchantName),
                        )
                    }
                },
            )
        prefs.edit().putString(KEY_PREFIX + contextKey, o.toString()).apply()
    }

    /** Forgets every context's seen state, e.g. on sign-out. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun strings(o: JSONObject?): Map<String, String> =
        o?.keys()?.asSequence()?.associateWith { o.getString(it) }.orEmpty()

    private fun JSONObject.optNullable(key: String): String? = if (isNull(key)) null else optString(key)

    private companion object {
        const val PREFS = "tikram_seen"
        const val KEY_PREFIX = "seen:"
    }
}
