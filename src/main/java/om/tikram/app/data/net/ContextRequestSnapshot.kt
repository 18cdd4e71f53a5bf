/*
 * Immutable value holding a nullable key, a header map and an epoch number; as a data class,
 * equality compares all three.
 */
package om.tikram.app.data.net

data class ContextRequestSnapshot(
    val key: String?,
    val headers: Map<String, String>,
    val selectionEpoch: Long,
)
