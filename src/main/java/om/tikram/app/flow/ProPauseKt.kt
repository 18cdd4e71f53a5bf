@file:JvmName("ProPauseKt")

package om.tikram.app.flow

import om.tikram.app.data.model.ProMe
import om.tikram.app.feature.roles.ProMeStatusScope

/**
 * An invitation may use a `/me` receipt only if it was taken for the current scope and reload tick, and it still
 * names the scope's merchant and role.
 */
fun freshInviteProMe(
    receipt: ProMeReceipt?,
    currentScope: ProMeStatusScope?,
    reloadTick: Int,
): ProMe? {
    if (receipt == null || currentScope == null) return null
    // Any difference in scope, or a newer reload tick, makes the receipt stale.
    if (receipt.scope != currentScope || receipt.reloadTick != reloadTick) return null
    return receipt.me.takeIf {
        it.merchantId == currentScope.merchantId && it.roles.contains(currentScope.role)
    }
}

/**
 * The current scoped pause from `/me`, trusted only for the exact active merchant and role it may describe; null once
 * the pause has ended or its end can't be read.
 */
fun proPauseFromMe(
    me: ProMe?,
    merchantId: String?,
    role: String?,
    nowMillis: Long,
): ProPause? {
    if (me == null || merchantId == null) return null
    if (me.merchantId != merchantId || me.merchantStatus != "active") return null
    if (role == null || role !in me.roles) return null
    // A company pause applies to every role; a technician pause only while the role is technician.
    val scope = me.pauseScope?.takeIf {
        it == "company" || (it == "technician" && role == "technician")
    } ?: return null
    val until = me.pauseUntil ?: return null
    val expires = parseInstant(until) ?: return null
    // A pause ending exactly at nowMillis already counts as ended.
    if (expires <= nowMillis) return null
    return ProPause(scope, until)
}

/**
 * The end of a no-capacity pause from `/me`, shown only to an owner, dispatcher or technician of the exact active
 * merchant while that end lies after [nowMillis].
 */
fun noCapacityPausePreview(
    me: ProMe?,
    merchantId: String?,
    role: String?,
    nowMillis: Long,
): String? {
    if (me == null || merchantId == null) return null
    if (me.merchantId != merchantId || me.merchantStatus != "active") return null
    if (role == null || role !in me.roles) return null
    if (role !in setOf("owner", "dispatcher", "technician")) return null
    // An unreadable end falls back to 0, so it is hidden whenever nowMillis is zero or later.
    return me.noCapacityPauseUntil?.takeIf { until ->
        (parseInstant(until) ?: 0L) > nowMillis
    }
}
