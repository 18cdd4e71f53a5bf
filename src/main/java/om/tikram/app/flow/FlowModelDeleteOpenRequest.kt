/*
 * Uses the thread's own id as the open request id to delete.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ChatThread

internal fun FlowModel.deleteOpenRequestId(thread: ChatThread): String = thread.id
