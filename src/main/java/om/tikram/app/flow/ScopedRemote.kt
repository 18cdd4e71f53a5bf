/*
 * Pairs a Remote result with the untyped, nullable scope it belongs to.
 */
package om.tikram.app.flow

import om.tikram.app.data.repo.Remote

internal data class ScopedRemote<T>(
    val scope: Any?,
    val remote: Remote<T>,
)
