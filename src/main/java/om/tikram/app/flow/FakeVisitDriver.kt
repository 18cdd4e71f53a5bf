package om.tikram.app.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import om.tikram.app.data.fake.FakeTikramBackend

/** How long the fake pro takes over each step of the visit. */
private const val FAKE_STEP_MS = 4_000L

/**
 * On the in-process fake backend, plays the pro's side of the visit just booked: on the way, at
 * the door, at work (once the customer said it is the booked pro), a change order that waits for
 * the customer's answer, the work done; once the customer confirmed the work and rated the visit,
 * the payment is released. Against a real server it does nothing.
 */
fun FlowModel.startFakeDriver() {
    val fake = backend as? FakeTikramBackend ?: return
    val id = jobId ?: return
    fakeDriver?.cancel()
    fakeDriver = scope.launch {
        suspend fun until(step: () -> Boolean) { while (jobId == id && !step()) delay(FAKE_STEP_MS / 4) }
        fun status() = fake.jobState.value.status
        delay(FAKE_STEP_MS); fake.setJob("en_route", "on_the_way")
        delay(FAKE_STEP_MS); fake.setJob("arrived", "arrived")
        until { verifiedJobId == id || status() != "arrived" }
        if (status() != "arrived") return@launch
        fake.setJob("in_progress", "in_progress")
        delay(FAKE_STEP_MS)
        fake.changeOrderState.value = listOf(fake.f.changeOrder("pending"))
        fake.setJob("change_order_pending", "in_progress")
        until { status() != "change_order_pending" }
        delay(FAKE_STEP_MS); fake.setJob("work_done", "done")
        until { status() != "work_done" }
        // The release waits for the rating, so the rate screen is not overtaken by it.
        until { status() != "completed" || fake.rated }
        if (status() != "completed") return@launch
        delay(FAKE_STEP_MS)
        fake.released = true
        fake.setJob("closed", "done")
    }
}
