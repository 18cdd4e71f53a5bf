package om.tikram.app.flow

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import om.tikram.app.R

/** Sends a proposal follow-up while it remains current, inside the backend request context
 *  when [isCurrent] is given */
suspend fun postOfferSend(
  current: () -> Boolean,
  sendSerial: Long,
  model: FlowModel,
  isCurrent: (() -> Boolean)?,
  requestContextKey: String,
  call: suspend () -> Unit,
  then: () -> Unit,
  requestAuthGeneration: Long?,
) {
  try {
    if (!current()) {
      // Only the latest send may clear the flag, so a stale reply leaves a newer send's state
      // alone.
      if (sendSerial == model.proAcceptSendSerial) model.proSending = false // stale request
      return
    }
    // Without isCurrent, call runs directly and always counts as dispatched.
    val dispatched = if (isCurrent != null) {
      model.backend.ask.withRequestContext(requestContextKey) {
        withAuthGenerationCall(model, requestAuthGeneration, current, call)
      }
    } else { call(); true }
    // Success applies only when dispatch ran and the proposal is still current
    if (dispatched && current()) {
      model.proSending = false
      model.notice = Notice(R.string.mf_toast_sent)
      then()
    } else if (sendSerial == model.proAcceptSendSerial) {
      model.proSending = false // stale failure
    }
  } catch (e: TimeoutCancellationException) {
    // Timeouts are reported only while current; stale ones just release the flag.
    if (!current()) {
      if (sendSerial == model.proAcceptSendSerial) model.proSending = false // stale timeout
    } else {
      model.proSending = false
      model.showError(e) // Current timeout
    }
  } catch (e: CancellationException) {
    // Timeouts are cancellations too, so their handler must stay above; other cancellations
    // propagate.
    throw e
  } catch (e: Exception) {
    if (!current()) {
      if (sendSerial == model.proAcceptSendSerial) model.proSending = false // stale request
    } else {
      model.proSending = false
      if (model.proOfferClosed(e)) model.notice = Notice(R.string.pro_request_closed) // Current terminal proposal
      else model.showError(e) // Current failure is not terminal
    }
  } finally {
    // Only callers that pass isCurrent clear the sending flag here
    if (isCurrent != null && sendSerial == model.proAcceptSendSerial) model.proSending = false
  }
}
