package om.tikram.app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the history block with the epoch captured by its caller. */
fun CoroutineScope.launchHistory(block: suspend (Int) -> Unit, epoch: Int) =
    launch { block(epoch) }
