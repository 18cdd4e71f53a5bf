package om.tikram.app.voice

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Metadata stored alongside a clip: its waveform bars, duration and the client ids used when it is
 * uploaded and sent.
 *
 * [mediaId] and [sentAt] are left null until they are known.
 */
data class ClipMeta(
    val id: String,
    val durationMs: Long,
    val bars: List<Float>,
    val recordedAt: Long,
    val clientMediaId: String,
    val clientMessageId: String,
    val mediaId: String? = null,
    val sentAt: Long? = null,
    /** Null when no transcript is stored; may be an empty string. */
    val transcript: String? = null,
    val edited: Boolean = false,
    /** The language tag the clip was recognised in, if any. */
    val lang: String? = null,
    /** The ask_id of the question this clip answers, if any. */
    val questionAskId: String? = null,
) {
    /**
     * Null optional fields are left out rather than written as JSON null, so fromJson reads them
     * back as null.
     */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("duration_ms", durationMs)
        // Bars are stored as doubles and narrowed back to Float on read.
        put("bars", JSONArray().also { arr -> bars.forEach { arr.put(it.toDouble()) } })
        put("recorded_at", recordedAt)
        put("client_media_id", clientMediaId)
        put("client_message_id", clientMessageId)
        mediaId?.let { put("media_id", it) }
        sentAt?.let { put("sent_at", it) }
        transcript?.let { put("transcript", it) }
        put("edited", edited)
        lang?.let { put("lang", it) }
        questionAskId?.let { put("question_ask_id", it) }
    }.toString()

    companion object {
        // A missing "id" or malformed text throws, and the catch turns that into null. Every other
        // field has a default.
        fun fromJson(text: String): ClipMeta? = try {
            val o = JSONObject(text)
            val arr = o.optJSONArray("bars")
            // A missing "bars" array gives an empty list. A non-numeric entry becomes 0 rather
            // than failing the whole record.
            val bars = arr?.let { a -> List(a.length()) { i -> a.optDouble(i, 0.0).toFloat() } }.orEmpty()
            ClipMeta(
                id = o.getString("id"),
                durationMs = o.optLong("duration_ms"),
                bars = bars,
                recordedAt = o.optLong("recorded_at"),
                // Blank client ids are replaced with fresh random ones.
                clientMediaId = o.optString("client_media_id").ifBlank { UUID.randomUUID().toString() },
                clientMessageId = o.optString("client_message_id").ifBlank { UUID.randomUUID().toString() },
                mediaId = o.optString("media_id").ifBlank { null },
                sentAt = if (o.has("sent_at")) o.optLong("sent_at") else null,
                transcript = if (o.has("transcript")) o.optString("transcript") else null,
                edited = o.optBoolean("edited"),
                lang = o.optString("lang").ifBlank { null },
                questionAskId = o.optString("question_ask_id").ifBlank { null },
            )
        } catch (_: Exception) {
            // Any parse failure yields null, never a partial ClipMeta.
            null
        }
    }
}
