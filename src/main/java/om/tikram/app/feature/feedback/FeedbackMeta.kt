/*
 * Builds a structured record of a feedback report from a MetaInput and shrinks it until its
 * encoded form fits a byte budget, then renders such a record as operator-readable text. fit calls
 * build at rising trim levels and encodes each candidate with CmfCodec to measure it. build reads
 * only the input and the level. When activity is excluded it empties every section drawn from the
 * recorded rings, and every timestamp goes through rel against the input's single now value.
 * render walks the finished object recursively, and inline flattens each leaf or nested value to
 * one line.
 */
package om.tikram.app.feature.feedback

import om.tikram.app.data.cmf.CmfBool
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfDouble
import om.tikram.app.data.cmf.CmfInt
import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.CmfValue
import om.tikram.app.data.cmf.cmfObject

/**
 * Assembles the mechanical feedback meta and renders it as text for operators.
 */
object FeedbackMeta {

    /** Encoded size the meta is trimmed to fit. */
    const val BUDGET_BYTES: Int = 36 * 1024

    /** Trim levels: 0 = no trimming, 3 = most trimmed. */
    const val MAX_LEVEL: Int = 3

    /**
     * Build and fit to budget, trimming one level more per pass until the
     * encoded meta fits or MAX_LEVEL is reached.
     */
    fun fit(input: MetaInput, budget: Int = BUDGET_BYTES): CmfObject {
        // Start untrimmed; each pass encodes the whole meta, so a report can cost up to four full
        // builds and encodes.
        var level = 0
        while (true) {
            val meta = build(input, level)
            // Level 3 is returned even if still over budget, so the loop always ends. Example: if
            // level 0 encodes to 40 KB and level 1 to 30 KB against the default 36864 bytes, level
            // 1 is returned.
            if (level >= MAX_LEVEL || CmfCodec.encode(meta).size <= budget) return meta
            level++
        }
    }

    /**
     * One assembly pass at a given trim level. Each level keeps fewer of the
     * most recent ring entries, steps and stack frames; the trail is dropped
     * from level 2 on.
     */
    fun build(input: MetaInput, level: Int = 0): CmfObject {
        // Ring entries, stack frames and steps kept per trim level.
        val keep = when (level) {
            0 -> 20
            1 -> 10
            // Levels past 2 fall to the else branch, so keep is 0 and takeLast(0) empties the
            // network list.
            2 -> 5
            else -> 0
        }
        // Frames never drop below 2, so the last error keeps its top frames even at maximum trim.
        val keepFrames = when (level) {
            0 -> 12
            1 -> 8
            2 -> 4
            else -> 2
        }
        // Steps are not shortened at level 1; only levels 2 and 3 cut them.
        val keepSteps = when (level) {
            0, 1 -> 20
            2 -> 10
            else -> 6
        }

        // When activity is excluded, steps, trail, network, last error, remote failures and screen
        // ids are all left out, while the report section still records include_activity as false.
        val ringsKept = input.includeActivity
        // One shared now keeps every relative time in a report on the same reference point.
        val now = input.nowMs

        // Steps are derived from the full untrimmed trail, so they survive at levels 2 and 3 after
        // the trail itself is dropped.
        val steps = if (ringsKept) FeedbackTrail.steps(input.trail).takeLast(keepSteps) else emptyList()
        val trail = if (ringsKept && level < 2) input.trail.takeLast(keep) else emptyList()
        val network = if (ringsKept) input.network.takeLast(keep) else emptyList()
        val lastError = if (ringsKept) input.lastError else null
        // Remote failures are capped at the last three regardless of trim level.
        val remoteFailed = if (ringsKept) input.remoteFailed.takeLast(3) else emptyList()

        return cmfObject {
            obj("context") {
                // Missing role or context is written as "none" so these keys are always present.
                put("role", input.role ?: "none")
                put("context", input.context ?: "none")
                put("surface", input.surface)
                put("signed_in", input.signedIn)
            }
            putStrings("steps", steps)
            // Route template → id, written only while activity is included.
            obj("screen_ids") {
                if (ringsKept) for ((tpl, id) in input.screenIds) put(tpl, id)
            }
            obj("device") {
                put("manufacturer", input.device.manufacturer)
                put("model", input.device.model)
                put("android", input.device.android)
                put("api", input.device.api)
                put("gms", input.device.gms)
                put("ram_class", input.device.ramClass)
                put("ram_mb", input.device.ramMb)
                // Width and height are combined into one string, for example 411 and 891 give
                // "411x891".
                put("screen_dp", "${input.device.widthDp}x${input.device.heightDp}")
                put("density_dpi", input.device.densityDpi)
                put("low_storage", input.device.lowStorage)
                put("battery_saver", input.device.batterySaver)
            }
            obj("settings") {
                put("app_language", input.settings.appLanguage ?: "unset")
                put("system_language", input.settings.systemLanguage)
                put("rtl", input.settings.rtl)
                // Stored as a double, so render shows it with two decimals, e.g. "1.15".
                put("font_scale", input.settings.fontScale.toDouble())
                put("display_size", input.settings.displaySize)
                put("dark", input.settings.dark)
                put("talkback", input.settings.talkBack)
                put("animations", input.settings.animations)
            }
            obj("connectivity") {
                put("type", input.connectivity.type)
                put("vpn", input.connectivity.vpn)
            }
            obj("build") {
                put("version", input.build.version)
                put("code", input.build.code)
                put("commit", input.build.commit)
                put("type", input.build.type)
                put("debug", input.build.debug)
                put("backend", input.build.backend)
                put("base_url", input.build.baseUrl)
                put("transport", input.build.transport)
                // Always written as true, independent of the input.
                put("gms_free", true)
            }
            putList("network", network) { c ->
                cmfObject {
                    put("t", rel(c.atMs, now))
                    put("method", c.method)
                    put("route", c.route)
                    put("status", c.status)
                    put("ms", c.latencyMs)
                    put("request_id", c.requestId)
                    put("error", c.error)
                }
            }
            // The last_error section is omitted entirely when there is no error or activity is
            // excluded.
            lastError?.let { err ->
                obj("last_error") {
                    put("class", err.className)
                    put("message", err.message ?: "")
                    // Stack frames are capped at keepFrames and joined by newlines into one
                    // string; at level 2 only the first four remain.
                    put("stack", err.stack.take(keepFrames).joinToString("\n"))
                    put("t", rel(err.atMs, now))
                    put("screen", err.route)
                    put("shown_on_screen", err.onScreen)
                }
            }
            obj("report") {
                put("schema", 1)
                put("client_report_id", input.clientReportId)
                put("trigger", input.trigger)
                put("screenshot", input.screenshot)
                put("include_activity", ringsKept)
                put("screen", input.screen)
                put("at_muscat", input.muscat)
                put("at_utc", input.utc)
                put("uptime_s", input.uptimeS)
                // Records which pass fit settled on, so a reader can tell the report was cut.
                put("trim_level", level)
            }
            // The trail key is left out when empty, unlike network, which is written even with no
            // entries.
            if (trail.isNotEmpty()) putList("trail", trail) { t ->
                cmfObject {
                    put("t", rel(t.atMs, now))
                    put("kind", t.kind)
                    put("label", t.label)
                }
            }
            // Likewise omitted when there are no remote failures.
            if (remoteFailed.isNotEmpty()) putList("remote_failed", remoteFailed) { f ->
                cmfObject {
                    put("t", rel(f.atMs, now))
                    put("screen", f.route)
                    put("class", f.className)
                    put("message", f.message ?: "")
                }
            }
        }
    }

    /** Offset before now: seconds under two minutes, minutes and seconds beyond. */
    fun rel(atMs: Long, nowMs: Long): String {
        // A time after now clamps to zero; milliseconds become fractional seconds.
        val s = (nowMs - atMs).coerceAtLeast(0) / 1000.0
        // Example: 95,400 ms gives "-95.4s".
        return if (s < 120) {
            "-" + String.format(java.util.Locale.ROOT, "%.1fs", s)
        } else {
            // Example: 185,000 ms gives whole = 185, so 3 minutes and 5 seconds, rendered "-3m05s"
            // with seconds padded to two digits.
            val whole = s.toLong()
            "-" + String.format(java.util.Locale.ROOT, "%dm%02ds", whole / 60, whole % 60)
        }
    }

    // ---- Operator rendering ----

    /** Indented key: value text for the expanded per-report area. */
    fun render(meta: CmfObject): String = buildString { render(meta, "") }.trimEnd()

    /**
     * Each nesting level indents by two more spaces; an empty object or list prints "(none)"
     * instead of a header.
     */
    private fun StringBuilder.render(obj: CmfObject, indent: String) {
        for ((key, value) in obj.fields) {
            when (value) {
                is CmfObject -> if (value.isEmpty) {
                    appendLine("$indent$key: (none)")
                } else {
                    appendLine("$indent$key:")
                    render(value, "$indent  ")
                }
                is CmfList -> if (value.items.isEmpty()) {
                    appendLine("$indent$key: (none)")
                } else {
                    appendLine("$indent$key:")
                    value.items.forEachIndexed { i, item ->
                        val bullet = if (key == "steps") "${i + 1}. " else "- "
                        appendLine("$indent  $bullet${inline(item)}")
                    }
                }
                else -> appendLine("$indent$key: ${inline(value)}")
            }
        }
    }

    /**
     * Booleans become yes or no, doubles get two decimals, lists are bracketed and comma-joined,
     * and objects become k=v pairs separated by two spaces, recursing into nested values.
     */
    private fun inline(value: CmfValue): String = when (value) {
        is CmfString -> value.value
        is CmfInt -> value.value.toString()
        is CmfDouble -> String.format(java.util.Locale.ROOT, "%.2f", value.value)
        is CmfBool -> if (value.value) "yes" else "no"
        is CmfList -> value.items.joinToString(", ", "[", "]") { inline(it) }
        is CmfObject -> value.fields.entries.joinToString("  ") { (k, v) -> "$k=${inline(v)}" }
    }
}
