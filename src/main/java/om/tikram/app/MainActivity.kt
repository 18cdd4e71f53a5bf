package om.tikram.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import om.tikram.app.design.TikramTheme
import om.tikram.app.feature.launch.Landmarks
import om.tikram.app.flow.LiveUpdatesHooks
import om.tikram.app.notify.HomeCareNotify
import om.tikram.app.notify.LiveUpdates
import om.tikram.app.notify.NotificationChannels
import om.tikram.app.notify.ProcessSession
import om.tikram.app.notify.SystemNotifier

/**
 * One Activity, Compose-only; it hosts the theme and `TikramApp`.
 *
 * The orientation is derived from the smallest screen width through
 * [ScreenOrientationPolicy] and applied before the content is set.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The system splash is installed before super.onCreate.
        val splash = installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val orientation = ScreenOrientationPolicy.requestedOrientation(
            resources.configuration.smallestScreenWidthDp,
        )
        // Assigning requestedOrientation can recreate the Activity, so it is only written when it
        // differs, which avoids a needless restart loop.
        if (requestedOrientation != orientation) {
            requestedOrientation = orientation
        }
        // The splash is never held; it leaves with the first frame.
        splash.setKeepOnScreenCondition { false }
        // Dismiss the splash view once its exit animation is handed over.
        splash.setOnExitAnimationListener { view -> view.remove() }
        // Debug builds can pin the landmark day through the "tikram.splash.day" intent
        // extra; only values 0..6 are taken, anything else leaves the day live.
        if (BuildConfig.DEBUG) {
            Landmarks.forceDay(
                intent?.getIntExtra("tikram.splash.day", -1)?.takeIf { it in 0..6 },
            )
        }
        // The process-scoped session holder.
        val session = ProcessSession.get(applicationContext)
        NotificationChannels.install(
            applicationContext,
            SystemNotifier(applicationContext).resources(session.language),
        )
        // Re-arm Home Care's scheduled notification.
        HomeCareNotify.refresh(this, false)
        // Only on first creation; after a recreation the launch intent's deep link was already
        // handled and must not open again.
        if (savedInstanceState == null) LiveUpdates.get(applicationContext).openFrom(intent)
        // Context switches and sign-out drive the Live Updates lifecycle.
        val app = applicationContext
        // The hooks outlive this Activity, so they capture applicationContext rather than `this`
        // to avoid holding a destroyed Activity.
        LiveUpdatesHooks.onContextChanged = { ctx ->
            LiveUpdates.start(app, "context switch to ${ctx?.kind}")
        }
        LiveUpdatesHooks.onSignedOut = {
            LiveUpdates.stop(app, "sign-out", true)
        }
        setContent {
            TikramTheme { TikramApp(session) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then see this intent instead of the launch one.
        setIntent(intent)
        // A fresh Live Updates tap re-aims the opening deep link.
        LiveUpdates.get(applicationContext).openFrom(intent)
    }

    override fun onStart() {
        super.onStart()
        LiveUpdates.get(applicationContext).setForeground(true)
    }

    override fun onStop() {
        // Foreground is cleared before super.onStop, mirroring onStart, which sets it after
        // super.onStart.
        LiveUpdates.get(applicationContext).setForeground(false)
        super.onStop()
    }
}
