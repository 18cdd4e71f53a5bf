package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
internal fun ChangeOrderRoute(vm: AppViewModel, onBack: () -> Unit) {
    val orders by vm.changeOrders.collectAsState()
    val session by vm.session.collectAsState()
    val active by vm.active.collectAsState()
    val household by vm.household.collectAsState()
}

/**
 * Reads a job-site photo and uploads it only while [current] still holds.
 * [current] is checked again after each suspension, so a stale pick is
 * discarded. Returns the upload's result, or null when discarded.
 */
suspend fun <T> guardedJobPhoto(
    current: () -> Boolean,
    read: suspend () -> ByteArray?,
    upload: suspend (ByteArray) -> T,
): T? {
    if (!current()) return null
    // An empty or null read is discarded like a stale pick and never reaches upload.
    val bytes = read().takeIf { it != null && it.isNotEmpty() } ?: return null
    if (!current()) return null
    val result = upload(bytes)
    // The upload has already run by here; a change during it only drops the result and does not
    // undo the upload.
    return if (current()) result else null
}
