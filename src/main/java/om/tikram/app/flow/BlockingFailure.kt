package om.tikram.app.flow

import om.tikram.app.data.repo.Remote

/**
 * The failure that leaves an ask screen with nothing to show: the spec's or the price cards' first
 * load failed (a failure with a last value still shows it). The spec's failure is told first.
 */
internal fun blockingFailure(specRemote: Remote<*>, cards: Remote<*>): Remote.Failed<*>? =
    (specRemote as? Remote.Failed<*>)?.takeIf { it.last == null }
        ?: (cards as? Remote.Failed<*>)?.takeIf { it.last == null }
