/*
 * Emits one map built from an array of pairs; for a duplicate key, the later pair wins.
 */
package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector

private suspend fun <K : Any, V : Any> FlowCollector<Map<K, V>>.emitCombinedMap(
    values: Array<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    emit(values.associate { it as Pair<K, V> })
}
