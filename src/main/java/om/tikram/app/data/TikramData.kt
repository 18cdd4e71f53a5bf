/*
 * Builds and keeps one backend for the whole process, choosing a fake or live backend by a kind
 * string from the build config. backend() creates it once, using a lock around a volatile field.
 * install() writes that field without the lock, so a backend installed before the first backend()
 * call is the one returned. create() builds the live backend from preference stores, device keys,
 * the app version and a logging callback. Both branches of create() clear LiveUpdates.syncSource.
 */
package om.tikram.app.data

import android.content.Context
import android.os.SystemClock
import android.util.Log
import om.tikram.app.BuildConfig
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.live.LiveTikramBackend
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.AndroidDeviceKeys
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.data.session.PrefsSessionStore
import om.tikram.app.data.session.SessionStore
import om.tikram.app.feature.feedback.FeedbackNet
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.media.ProfilePhotoStore
import om.tikram.app.notify.LiveUpdates

/**
 * Process-wide data-layer entry point: plain service-locator wiring for the [TikramBackend].
 */
object TikramData {

    const val BACKEND_LIVE = "live"
    const val BACKEND_FAKE = "fake"

    /**
     * Volatile so that a backend written inside the lock, or by install, is seen by readers on the
     * unlocked fast path.
     */
    @Volatile
    private var instance: TikramBackend? = null

    /**
     * The process-wide backend. Memoized: created on first use, then reused for the process.
     */
    fun backend(context: Context, session: SessionStore? = null): TikramBackend =
        instance ?: synchronized(this) {
            // Checked again under the lock so two threads that both saw null build only one
            // backend. The session argument and the build config only take effect on this first
            // build.
            instance ?: create(
                context.applicationContext,
                session ?: PrefsSessionStore(context.applicationContext),
                // The build picks the backend and the server it talks to.
                kind = BuildConfig.TIKRAM_BACKEND,
                baseUrl = BuildConfig.TIKRAM_BASE_URL,
            ).also { instance = it }
        }

    /** Replaces the process-wide backend with a pre-built one. */
    fun install(backend: TikramBackend) {
        instance = backend
    }

    /**
     * Any kind other than BACKEND_FAKE, including an unknown or empty string, selects the live
     * backend.
     */
    fun create(
        context: Context,
        session: SessionStore,
        kind: String = BACKEND_LIVE,
        baseUrl: String = "https://api.app.example/v1",
    ): TikramBackend = when (kind) {
        BACKEND_FAKE ->
            FakeTikramBackend(clock = { SystemClock.elapsedRealtime() }, sessionStore = session).also {
                LiveUpdates.syncSource = null
            }
        else -> {
            val local = PrefsLocalStore(context)
            val photos = ProfilePhotoStore.from(context)
            LiveTikramBackend(
                baseUrl = baseUrl,
                session = session,
                local = local,
                keys = AndroidDeviceKeys(),
                appVersion = appVersion(context),
                // Every warning is also mirrored to the feedback trail.
                log = { msg ->
                    Log.w("TikramData", msg)
                    FeedbackTrail.log(msg)
                },
                httpClient = FeedbackNet.httpClient(),
                socket = null,
                messageDeviceId = null,
                reserveLegacyPhotoOwner = { userId ->
                    reserveLegacyPhotoOwnerBeforePublish(photos, userId) { message ->
                        Log.w("TikramData", message)
                    }
                },
            ).also {
                LiveUpdates.syncSource = null
            }
        }
    }

    // Installed versionName, or null when it can't be read; never throws.
    private fun appVersion(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (_: Exception) {
        null
    }
}

internal const val LEGACY_PROFILE_PHOTO_MARKER_WARNING =
    "legacy profile photo owner marker unavailable; continuing without legacy photo"

internal fun reserveLegacyPhotoOwnerBeforePublish(
    store: ProfilePhotoStore,
    userId: String,
    warn: (String) -> Unit,
) {
    // A false result from reserveLegacyOwner is not treated as an error. It only passes the fixed
    // warning to warn, and the caller carries on without the legacy photo.
    if (!store.reserveLegacyOwner(userId)) warn(LEGACY_PROFILE_PHOTO_MARKER_WARNING)
}
