package om.tikram.app.flow

import om.tikram.app.data.model.ChatThread

/** Acknowledges the open request [row] away; [done] says whether the server took it. */
fun FlowModel.removeOpenRequest(row: ChatThread, done: (Boolean) -> Unit) {
    launchAction(onFail = { done(false) }) {
        backend.ask.dismissOpenRequest(row.id)
        done(true)
    }
}

/**
 * Deletes the open request [row] for the customer; the ask open on its thread is dropped too.
 * [done] says whether the server took it.
 */
fun FlowModel.deleteOpenRequest(row: ChatThread, done: (Boolean) -> Unit) {
    launchAction(onFail = { done(false) }) {
        backend.ask.deleteTask(deleteOpenRequestId(row))
        if (threadId == row.id) forgetThread()
        done(true)
    }
}
