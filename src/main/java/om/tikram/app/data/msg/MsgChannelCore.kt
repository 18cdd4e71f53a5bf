/*
 * Runs a signed request/reply stream over one HTTP endpoint, writing every request into MsgStore's
 * outbox as a signed frame before it is posted. Two background loops, one for ordinary frames and
 * one for sync polls, are woken through conflated kick channels and repost unacknowledged frames
 * until the server's ack moves past them. Verified replies wait in the store's inbox until their
 * seq is contiguous with the cursor; processing them completes callers through the waiters map
 * keyed by seq and emits pushes. Store access for seq allocation, batching and reply handling
 * happens under one mutex. A failure sets stopped and moves accountSwitchState to NeedsRecovery,
 * after which both loops stop sending.
 */
package om.tikram.app.data.msg

import java.io.IOException
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.net.await
import om.tikram.app.events.ServerPush
import om.tikram.app.events.SyncPushSource

/**
 * The `POST /v1/m` message channel.
 *
 * Every request goes into a durable outbox as a signed frame first; the
 * sender then (re)transmits those durable bytes. The holder also keeps the
 * inbox gate: a contiguous watermark (cursor) plus the verified frames that
 * arrived before their seq gap closes. [MsgRouter] maps incoming messages to
 * push keys.
 */
class MsgChannel(
    private val endpoint: HttpUrl,
    private val http: OkHttpClient,
    private val store: MsgStore,
    private val signer: MsgSigner,
    private val deviceId: String,
    private val registered: () -> Boolean,
    private val serverKey: ECPublicKey,
    private val scope: CoroutineScope,
    private val commitGate: (() -> Long) -> Long = { it() },
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val log: (String) -> Unit = {},
) : SyncPushSource {

    // Serializes seq allocation, outbox selection and reply handling, so counters read and
    // advanced in one step stay consistent; it is not reentrant, so code holding it must not call
    // sync or call.
    private val mutex = Mutex()
    // Callers waiting for a reply, keyed by their frame seq; the header sets requestId to that
    // seq, which is how replies find them.
    private val waiters = ConcurrentHashMap<Long, CompletableDeferred<MsgReply>>()
    // Conflated, so many trySend calls collapse into one pending wake-up; the loop drains every
    // sendable frame per wake-up anyway.
    private val kick = Channel<Unit>(Channel.CONFLATED)
    // Wakes the sync loop, with the same conflation as kick.
    private val syncKick = Channel<Unit>(Channel.CONFLATED)
    // Lets only one sync call wait for its reply at a time; a second sync suspends until the first
    // returns.
    private val syncLock = Mutex()

    /** Latest head the server advertised. */
    @Volatile private var head = 0L

    // Each job is checked for isActive before a new loop is launched, so at most one loop of each
    // kind runs.
    @Volatile private var sender: Job? = null
    @Volatile private var syncSender: Job? = null
    @Volatile private var gapSyncResend: Job? = null

    /** Seq of a sync frame that was just enqueued; the sync loop sends it once
     * as signed, any other sync frame is re-signed with wait zero first. */
    @Volatile private var freshSyncSeq: Long? = null

    // The extra buffer lets tryEmit succeed without suspending while the mutex is held; if a slow
    // collector fills it, tryEmit returns false and that push is lost.
    private val pushFlow = MutableSharedFlow<ServerPush>(extraBufferCapacity = 64)

    /** Set once the stream has failed; no further frames are sent. */
    @Volatile private var stopped: TikramApiException? = null

    // Stays Checking until init has inspected the persisted stream.
    private val switchState = MutableStateFlow(AccountSwitchState.Checking)

    /** Recovery and account-switch state of the persisted message stream. */
    val accountSwitchState: StateFlow<AccountSwitchState> = switchState

    // Validates the persisted outbox before anything is replayed and restarts both loops when
    // frames are left over.
    init {
        // A blank deviceId fails construction with IllegalArgumentException.
        require(deviceId.isNotBlank())
        scope.launch(Dispatchers.IO) {
            try {
                val residual = mutex.withLock {
                    refreshSwitchState()
                    val pending = store.unacked()
                    // The frame and key checks run only when recovery is not already required; one
                    // foreign frame, or a refused key binding, stops the whole stream.
                    if (switchState.value != AccountSwitchState.NeedsRecovery &&
                        (pending.any { !isCurrentStreamFrame(it) } ||
                            !store.bindSigningKey(signer.spk, pending.isNotEmpty())
                        )
                    ) {
                        // Persisted frames must belong to this DeviceId and
                        // signing key before they are replayed.
                        stopLocal(IllegalStateException(
                            "persisted stream belongs to another DeviceId or signing key"))
                    }
                    // True whenever the outbox holds unacknowledged frames, even if the check
                    // above just stopped the stream; the next line re-reads the state.
                    pending.isNotEmpty()
                }
                // Frames left from an earlier run are resent without waiting for a new call.
                if (residual && switchState.value != AccountSwitchState.NeedsRecovery) {
                    startSender()
                    kick.trySend(Unit)
                    startSyncSender()
                    syncKick.trySend(Unit)
                }
                // With a sign-out pending and nothing left to send, a one-off poll with wait zero
                // is launched; runCatching swallows its failures.
                if (!residual && switchState.value == AccountSwitchState.Draining) {
                    scope.launch(Dispatchers.IO) { runCatching { sync(0) } }
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so scope shutdown is not recorded as a local failure.
                throw cause
            } catch (cause: Exception) {
                stopLocal(cause)
            }
        }
    }

    override val pushes: Flow<ServerPush> = pushFlow.asSharedFlow()

    // Priority is NeedsRecovery, then Draining, then Ready, so a failed sign-out or recovery flag
    // wins over a pending sign-out.
    private fun refreshSwitchState() {
        switchState.value = when {
            stopped != null || store.requiresRecovery() || store.signOutFailed() ->
                AccountSwitchState.NeedsRecovery
            store.pendingSignOut() -> AccountSwitchState.Draining
            else -> AccountSwitchState.Ready
        }
    }

    // Any exception, such as an index error on a frame shorter than two bytes, a failed require or
    // a parse error, makes the result false.
    private fun isCurrentStreamFrame(entry: OutboxEntry): Boolean = runCatching {
        // The frame carries a two-byte little-endian length prefix.
        val frame = entry.frame
        // Little-endian and counting the whole frame, prefix included: a 300-byte frame starts
        // with 0x2C 0x01, giving 0x2C or (0x01 shl 8) = 300.
        val declaredLength = (frame[0].toInt() and 0xff) or ((frame[1].toInt() and 0xff) shl 8)
        require(frame.size >= 3 && declaredLength == frame.size)
        val signedMessage = frame.copyOfRange(2, frame.size)
        val parsed = MsgFrame.parse(signedMessage)
        // The frame must match its outbox seq, this deviceId and a C2S signature under the current
        // signing key.
        parsed.header.seq == entry.seq &&
            parsed.header.deviceUuid == deviceId &&
            MsgFrame.verify(signedMessage, MsgFrame.DOMAIN_C2S, P256.publicKey(signer.spk))
    }.getOrDefault(false)

    /** Polls the stream once; the server may hold the request for [waitS]. */
    override suspend fun sync(waitS: Int) {
        withContext(Dispatchers.IO) {
            syncLock.withLock {
                // Checked inside syncLock, so a stop recorded while waiting for the previous sync
                // is seen here.
                stopped?.let { throw it }
                val waiter = CompletableDeferred<MsgReply>()
                val seq = mutex.withLock {
                    // The seq is remembered in freshSyncSeq so the sync loop sends this frame once
                    // exactly as signed, with its requested wait.
                    enqueue(SystemService.ID, SystemService.SYNC, "sync", CmfObject.EMPTY, null, null, null, waitS, true, waiter)
                        .also { freshSyncSeq = it }
                }
                startSyncSender()
                syncKick.trySend(Unit)
                try {
                    // No timeout here: the wait ends when a reply with this requestId arrives,
                    // when the stream stops, or when the caller is cancelled; the frame stays in
                    // the outbox either way.
                    waiter.await()
                } finally {
                    waiters.remove(seq)
                }
            }
        }
    }

    /** Waits until the stream is ready, or throws once it needs recovery. */
    suspend fun awaitAccountReady() {
        // Checking and Draining keep this suspended; only Ready or NeedsRecovery ends the wait.
        val terminal = switchState.first { it == AccountSwitchState.Ready ||
            it == AccountSwitchState.NeedsRecovery }
        if (terminal == AccountSwitchState.NeedsRecovery) {
            // The recorded stop error is preferred, so callers see why the stream stopped.
            throw stopped ?: IOException(
                "message stream needs recovery before another account can sign in")
        }
    }

    /** Unless a sign-out is pending, marks the stream as needing auth recovery. */
    fun beforeLocalAuthInvalidation() {
        // A pending sign-out keeps its Draining state instead of being turned into auth recovery.
        if (!store.pendingSignOut()) store.markAuthRecovery()
        refreshSwitchState()
    }

    /** Server pushes while long-polling the stream, backing off after failures. */
    fun livePushes(): Flow<ServerPush> = channelFlow {
        // Pushes are forwarded concurrently while this coroutine keeps long-polling with a
        // 25-second wait.
        launch { pushes.collect { send(it) } }
        var failures = 0
        while (isActive) {
            try {
                sync(25)
                failures = 0
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                failures += 1
                // No jitter here: failure 1 waits 1000 ms, 2 waits 2000 ms, and from 7 on 1000 shl
                // 6 = 64000 is capped to 60000 ms.
                delay(minOf(60_000L, 1_000L shl minOf(failures - 1, 6)))
            }
        }
    }

    /**
     * One signed request and its reply. [isCurrent] is checked right before
     * the frame is written.
     */
    suspend fun call(
        op: MsgOp,
        body: CmfObject,
        token: String,
        household: String?,
        merchant: String?,
        isCurrent: () -> Boolean,
        timeoutMs: Long = 30_000,
        ifMatchVersion: Long? = null,
    ): MsgReply = withContext(Dispatchers.IO) {
        val waiter = CompletableDeferred<MsgReply>()
        val seq = mutex.withLock {
            // The stop check, session check and seq allocation happen under one lock, so no other
            // enqueue interleaves between them.
            stopped?.let { throw it }
            check(isCurrent()) { "request no longer belongs to the current session" }
            enqueue(op.serviceId, op.messageId, op.key, body, token, household, merchant, null, false, waiter, ifMatchVersion)
        }
        startSender()
        kick.trySend(Unit)
        try {
            // On timeout the waiter is dropped, but the frame remains durable and may still be
            // sent; a late reply then finds no waiter.
            withTimeout(timeoutMs) { waiter.await() }
        } finally {
            waiters.remove(seq)
        }
    }

    /** Durable sign-out on the message channel, written under [commitGate];
     * returns the seq of the sign-out frame. */
    suspend fun beginSignOut(
        op: MsgOp,
        body: CmfObject,
        bearer: String,
        isCurrent: () -> Boolean = { true },
        /** Runs once the sign-out frame has been queued. */
        onCommitted: () -> Unit = {},
    ): Long = withContext(Dispatchers.IO) {
        // commitGate wraps the session check, enqueue and onCommitted; its default just runs the
        // block. The frame has no waiter, because its outcome is stored through
        // recordSignOutResult when the reply arrives.
        val seq = mutex.withLock {
            val committed = commitGate {
                check(isCurrent()) { "sign-out no longer belongs to the current session" }
                enqueue(op.serviceId, op.messageId, op.key, body, bearer, null, null, null, false, null)
                    .also { onCommitted() }
            }
            // Refreshed under the same lock, so the new pending sign-out is reflected before the
            // seq is returned.
            refreshSwitchState()
            committed
        }
        startSender()
        kick.trySend(Unit)
        seq
    }

    // Every caller holds mutex, which keeps reading nextSeq and writing the entry one step.
    private fun enqueue(
        service: Int,
        message: Int,
        key: String,
        body: CmfObject,
        token: String?,
        household: String?,
        merchant: String?,
        wait: Int?,
        sync: Boolean,
        waiter: CompletableDeferred<MsgReply>?,
        ifMatchVersion: Long? = null,
    ): Long {
        // The stream stays bound to the signing key it was first written with.
        if (!store.bindSigningKey(signer.spk, false))
            throw IllegalStateException("device signing key changed under a live stream")
        val counters = store.counters()
        val seq = counters.nextSeq
        // The header's ack is the inbox cursor, telling the server how far this device has
        // consumed its stream.
        val header = header(service, message, seq, counters.cursor, token, household, merchant, wait, ifMatchVersion)
        val built = MsgFrame.buildC2s(header, body, signer)
        val entry = OutboxEntry(seq, key, built.frame, sync)
        // Only this exact key goes through the store's sign-out path.
        if (key == "POST /auth/sign-out") {
            store.enqueueSignOut(entry)
        } else {
            store.enqueue(entry)
        }
        // Registered after the durable write; replies are handled under the same mutex, so this
        // entry exists before one can be processed.
        waiter?.let { waiters[seq] = it }
        return seq
    }

    private fun header(
        service: Int,
        message: Int,
        seq: Long,
        ack: Long,
        token: String?,
        household: String?,
        merchant: String?,
        wait: Int?,
        ifMatchVersion: Long?,
    ) = MsgHeader(
        serviceId = service,
        messageId = message,
        seq = seq,
        ack = ack,
        deviceId = MsgHeader.uuidBytes(deviceId),
        sentAt = now(),
        requestId = seq,
        token = token,
        household = household,
        merchant = merchant,
        // The signing key rides along only until the device is registered.
        spk = if (registered()) null else signer.spk,
        wait = wait,
        ifMatchVersion = ifMatchVersion,
    )

    // The first check skips the lock in the common case; the recheck under synchronized(this)
    // keeps two racing callers from both launching a loop.
    private fun startSender() {
        if (sender?.isActive == true) return
        synchronized(this) {
            if (sender?.isActive == true) return
            sender = scope.launch(Dispatchers.IO) { sendLoop() }
        }
    }

    private fun startSyncSender() {
        if (syncSender?.isActive == true) return
        synchronized(this) {
            if (syncSender?.isActive == true) return
            syncSender = scope.launch(Dispatchers.IO) { syncLoop() }
        }
    }

    /** Sends the oldest unacknowledged sync frame on its own, one at a time. */
    private suspend fun syncLoop() {
        // Counts consecutive attempts without ack progress and drives the backoff.
        var streak = 0
        // The for loop waits for a kick; the inner while keeps sending until no sync frame remains
        // (break) or the stream stops.
        for (ignored in syncKick) while (stopped == null) {
            val frame = try {
                // A freshly enqueued sync goes out as signed; an older one is
                // re-signed with wait zero.
                mutex.withLock {
                    // Only the oldest sync frame is sent, alone in its request.
                    val oldest = store.unacked().firstOrNull { it.sync } ?: return@withLock null
                    val markedSeq = freshSyncSeq
                    // Only the frame just enqueued by sync goes out with its requested wait; any
                    // other, such as a retry, is first re-signed with wait zero and the current
                    // cursor.
                    if (markedSeq == oldest.seq) {
                        freshSyncSeq = null
                        oldest.frame
                    } else {
                        resignSyncWaitZero(oldest)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                stopLocal(cause)
                return
            } ?: break
            // peerAck is sampled before sending; progress means the server acknowledged more
            // frames.
            val acknowledgedBefore = store.counters().peerAck
            when (send(listOf(frame))) {
                SendResult.Done -> {
                    streak = if (store.counters().peerAck > acknowledgedBefore) 0 else streak + 1
                }
                SendResult.Retry -> streak += 1
                is SendResult.Fatal -> return
            }
            // After a fully successful exchange the streak is 0 and the next frame goes out
            // without delay.
            if (streak > 0) delay(backoff(streak))
        }
    }

    // Keeps the seq so the server's ordering is unchanged, and replaces the stored bytes so later
    // retries send the re-signed frame.
    private fun resignSyncWaitZero(entry: OutboxEntry): ByteArray {
        // Re-signs the sync with wait zero and the current cursor, keeping its seq.
        if (!store.bindSigningKey(signer.spk, false))
            throw IllegalStateException("device signing key changed under a live stream")
        val next = store.counters()
        val fresh = MsgFrame.buildC2s(
            header(
                SystemService.ID, SystemService.SYNC, entry.seq,
                next.cursor, null, null, null, 0, null,
            ),
            CmfObject.EMPTY, signer,
        ).frame
        store.replace(entry.seq, fresh)
        return fresh
    }

    /** After the server reports a seq gap, re-signs and resends the oldest
     * sync frame once. */
    private fun resendSyncForGap() {
        // The same double-checked guard as the sender loops, so one gap report triggers one resend
        // at a time.
        if (gapSyncResend?.isActive == true) return
        synchronized(this) {
            if (gapSyncResend?.isActive == true) return
            gapSyncResend = scope.launch(Dispatchers.IO) {
                try {
                    val fresh = mutex.withLock {
                        // With no sync frame in the outbox the job ends without sending.
                        store.unacked().firstOrNull { it.sync }?.let(::resignSyncWaitZero)
                    } ?: return@launch
                    // The result is not examined; the sync loop is kicked separately by the
                    // caller.
                    send(listOf(fresh))
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    stopLocal(cause)
                }
            }
        }
    }

    private suspend fun sendLoop() {
        var streak = 0
        // Same structure as syncLoop: wait for a kick, then drain batches until none is left or
        // the stream stops.
        for (ignored in kick) while (stopped == null) {
            val batch = try {
                mutex.withLock { batch() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                stopLocal(cause)
                return
            } ?: break
            val acknowledgedBefore = store.counters().peerAck
            when (send(batch)) {
                SendResult.Done -> {
                    // Wire success without acknowledgement progress still
                    // counts as a failed attempt.
                    streak = if (store.counters().peerAck > acknowledgedBefore) 0 else streak + 1
                }
                SendResult.Retry -> streak += 1
                is SendResult.Fatal -> return
            }
            if (streak > 0) delay(backoff(streak))
        }
    }

    // Example: pending [sync 5, 6, 7, sync 8, 9] skips 5, collects 6 and 7, and stops at 8,
    // returning [6, 7]; null means nothing sendable.
    private fun batch(): List<ByteArray>? {
        val pending = store.unacked()
        if (pending.isEmpty()) return null
        val frames = ArrayList<ByteArray>()
        var bytes = 0
        for (entry in pending) {
            // Sync frames go through the sync loop: leading ones are skipped,
            // and a sync after collected frames ends the batch.
            if (entry.sync) {
                if (frames.isEmpty()) continue
                break
            }
            // Frame count and byte size limits end the batch before the frame that would exceed
            // them.
            if (frames.size >= MsgFrame.MAX_FRAMES_PER_REQUEST || bytes + entry.frame.size > MsgFrame.MAX_REQUEST_BYTES) break
            frames.add(entry.frame)
            bytes += entry.frame.size
        }
        return frames.ifEmpty { null }
    }

    /** Stops the stream after a local failure and fails every waiting call. */
    private fun stopLocal(cause: Throwable): SendResult.Fatal {
        // The cause itself is only logged by class name; callers receive a generic error with
        // status 0.
        val error = TikramApiException(
            "message_stream_local_failure", 0,
            "The local message stream needs recovery")
        log("message stream stopped after local failure: ${cause.javaClass.simpleName}")
        stopped = error
        switchState.value = AccountSwitchState.NeedsRecovery
        // Every pending caller fails with the same error, and the map is cleared so none is left
        // waiting.
        waiters.values.forEach { it.completeExceptionally(error) }
        waiters.clear()
        return SendResult.Fatal(error)
    }

    /**
     * Posts the frames and absorbs a 200 response; transport failures, 429 and
     * 5xx are retried.
     */
    private suspend fun send(frames: List<ByteArray>): SendResult {
        // A failure while building the request is treated as a local failure, not a retry.
        val request = try {
            Request.Builder().url(endpoint)
                .header("Accept", "application/x-cmf")
                .post(MsgFrame.join(frames).toRequestBody("application/x-cmf".toMediaType()))
                .build()
        } catch (cause: Exception) {
            return stopLocal(cause)
        }
        val (status, bytes) = try {
            withContext(Dispatchers.IO) {
                // The body is read inside use, so the response is closed before the status is
                // examined.
                http.newCall(request).await().use { response ->
                    response.code to (response.body?.bytes() ?: ByteArray(0))
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: IOException) {
            log("POST /v1/m failed: ${cause.message}")
            // Network failures are retried by the loop with backoff.
            return SendResult.Retry
        }
        if (status == 200) {
            try {
                // A 200 whose replies cannot be handled, such as a store failure, stops the stream
                // locally.
                handle(bytes)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                return stopLocal(cause)
            }
            return SendResult.Done
        }
        // Reached by statuses below 500 other than 200 and 429, such as 400, 403 or 404.
        if (status != 429 && status < 500) {
            val error = transportError(status, bytes)
            log("POST /v1/m answered HTTP $status ${error.code}")
            // A 401 other than a signature or device failure is retried;
            // every other answer here stops the stream.
            if (status == 401 && error.code !in setOf(
                    "bad_signature", "unknown_device", "device_revoked")) {
                return SendResult.Retry
            }
            // A fatal answer fails every waiting call, and the loop returns on Fatal.
            for (waiter in waiters.values) waiter.completeExceptionally(error)
            waiters.clear()
            stopped = error
            switchState.value = AccountSwitchState.NeedsRecovery
            return SendResult.Fatal(error)
        }
        // 429 and every 5xx status are retried.
        return SendResult.Retry
    }

    private suspend fun handle(bytes: ByteArray) {
        val replies = try {
            // An unreadable body is logged and dropped; send still reports Done, which counts as a
            // failed attempt since the ack did not move.
            MsgFrame.split(bytes)
        } catch (cause: CmfException) {
            log("unreadable /v1/m response: ${cause.message}")
            return
        }
        val me = MsgHeader.uuidBytes(deviceId)
        var progressed = false
        // The whole batch is handled under the mutex, so cursor, ack and inbox changes stay
        // consistent with concurrent enqueues.
        val needsSync = mutex.withLock {
            for (reply in replies) {
                // The signature is checked on the raw bytes before parsing.
                if (!MsgFrame.verify(reply, MsgFrame.DOMAIN_S2C, serverKey)) {
                    log("dropped invalid signed message")
                    continue
                }
                val message = try {
                    MsgFrame.parse(reply)
                } catch (cause: CmfException) {
                    // A frame with a valid signature can still fail to parse;
                    // it is dropped on its own.
                    log("dropped malformed signed message: ${cause.message}")
                    continue
                }
                val header = message.header
                // Frames addressed to another device are ignored.
                if (!header.deviceId.contentEquals(me)) continue
                // Only the reply to the pending sign-out records its result.
                store.pendingSignOutSeq()?.let { signOutSeq ->
                    if (header.requestId == signOutSeq) {
                        store.recordSignOutResult(signOutSeq, header.status ?: 500)
                        progressed = true
                    }
                }
                val counters = store.counters()
                // Frames at or below the cursor are duplicates and are skipped.
                if (header.seq <= counters.cursor) continue
                // The verified frame waits in the inbox until its seq is contiguous.
                store.putInbox(header.seq, reply)
                if (header.seq > counters.cursor + 1)
                    log("server stream gap: have ${counters.cursor}, received ${header.seq}; waiting for ${counters.cursor + 1}")
                // Replies and system messages ahead of a gap are handled at
                // once, without emitting pushes.
                if (header.seq > counters.cursor + 1 && (header.requestId != null ||
                        header.serviceId == SystemService.ID)) process(message, proven = false)
                // A higher ack moves peerAck and wakes both loops to send what follows.
                if (header.ack > counters.peerAck) {
                    store.acked(header.ack)
                    progressed = true
                    kick.trySend(Unit)
                    syncKick.trySend(Unit)
                }
                // Process buffered frames that are now contiguous.
                while (true) {
                    // Each pass asks the store for the seq after the current cursor; example:
                    // cursor 10 with 12 and 13 buffered, frame 11 arrives, and 11, 12 and 13 are
                    // taken in turn while the store moves the cursor to 13.
                    val adoptable = store.takeInboxAndAdvance(store.counters().cursor + 1) ?: break
                    val payload = try {
                        MsgFrame.parse(adoptable)
                    } catch (cause: CmfException) {
                        log("dropped malformed buffered message: ${cause.message}")
                        // A malformed buffered frame is skipped and the loop asks again for the
                        // following seq.
                        continue
                    }
                    process(payload, proven = true)
                }
            }
            if (progressed) refreshSwitchState()
            // The server advertised messages beyond the cursor, so another poll is needed.
            head > store.counters().cursor
        }
        // Launched rather than awaited: handle runs inside a send loop, and sync waits for a reply
        // that the sync loop itself must fetch.
        if (needsSync) scope.launch(Dispatchers.IO) { runCatching { sync(0) } }
    }

    private fun process(reply: ParsedMessage, proven: Boolean) {
        val header = reply.header
        when (header.serviceId) {
            // System messages
            SystemService.ID -> when (header.messageId) {
                SystemService.SYNC_DONE, SystemService.PONG -> {
                    // head only grows, so an older or repeated advertisement cannot lower it.
                    header.head?.let { head = maxOf(head, it) }
                    header.requestId?.let { id ->
                        waiters.remove(id)?.complete(MsgReply(header.status ?: 200, reply.body))
                    }
                }
                SystemService.GAP_DETECTED -> {
                    // The server reports the client seq it expects next.
                    log("server expects client seq ${header.expected}; acknowledgements remain monotonic")
                    header.expected?.let { expected ->
                        // An already issued seq that is missing from the
                        // outbox cannot be resent.
                        if (expected < store.counters().nextSeq &&
                            store.unacked().none { it.seq == expected }) {
                            val error = TikramApiException(
                                "message_stream_gap", 409,
                                "The server expects a missing durable message")
                            stopped = error
                            switchState.value = AccountSwitchState.NeedsRecovery
                            waiters.values.forEach { it.completeExceptionally(error) }
                            waiters.clear()
                            return
                        }
                    }
                    // Otherwise the oldest sync frame is re-signed and resent, and both loops are
                    // woken to retransmit what is still unacknowledged.
                    resendSyncForGap()
                    syncKick.trySend(Unit)
                    kick.trySend(Unit)
                }
                SystemService.ERROR -> {
                    val code = (reply.body as? CmfObject)?.obj("error")?.string("code")
                    // An expired reply fails its waiter with 410; the generic completion below
                    // then finds the waiter already removed.
                    header.requestId?.takeIf { code == "reply_expired" }?.let { id ->
                        waiters.remove(id)?.completeExceptionally(
                            TikramApiException("reply_expired", 410, "The message reply has expired"))
                    }
                    // Truncation moves the cursor only when processed in order.
                    if (code == "stream_truncated" && proven)
                        // The cursor may jump forward to head but never backwards.
                        store.setCursor(maxOf(store.counters().cursor, head))
                    // Any other error code fails its waiter with the header status, or 500 when it
                    // has none.
                    header.requestId?.let { id ->
                        val status = if (code == "reply_expired") 410 else (header.status ?: 500)
                        waiters.remove(id)?.completeExceptionally(
                            TikramApiException(code ?: "message_error", status,
                                "Message transport error: ${code ?: "unknown"}"))
                    }
                    log("system message error $code")
                }
            }
            else -> {
                // Ordinary replies complete their waiter with the header status, defaulting to
                // 200.
                header.requestId?.let { id ->
                    waiters.remove(id)?.complete(MsgReply(header.status ?: 200, reply.body))
                }
                // Pushes are emitted only for frames processed in order, with the "push " prefix
                // removed and a non-object body replaced by an empty object.
                if (proven) MsgRouter.pushOf(header.serviceId, header.messageId)?.let { operation ->
                    pushFlow.tryEmit(ServerPush(operation.key.removePrefix("push "),
                        header.seq, reply.body as? CmfObject ?: CmfObject.EMPTY))
                }
            }
        }
    }

    // The body is read as CMF, so a 403 with no readable error becomes code http_403 and message
    // "HTTP 403".
    private fun transportError(status: Int, bytes: ByteArray): TikramApiException = try {
            val error = CmfCodec.decodeObject(bytes).obj("error")
            TikramApiException(error?.string("code") ?: "http_$status", status, error?.string("message") ?: "HTTP $status")
        } catch (_: Exception) {
            TikramApiException("http_$status", status, "HTTP $status")
        }

    // Retry backs off and tries again, Done means the server answered 200, and Fatal ends the
    // loop.
    private sealed class SendResult {
        data object Retry : SendResult()
        data object Done : SendResult()
        data class Fatal(val error: TikramApiException) : SendResult()
    }

    companion object {
        /**
         * Jittered between 500 ms and the cap inclusive: failures 1 gives 500 to 1000 ms, 3 gives
         * 500 to 4000 ms, and 7 or more gives 500 to 60000 ms.
         */
        fun backoff(failures: Int): Long {
            val cap = minOf(60_000L, 1_000L shl minOf(failures - 1, 6))
            return Random.nextLong(500, cap + 1)
        }
    }
}
