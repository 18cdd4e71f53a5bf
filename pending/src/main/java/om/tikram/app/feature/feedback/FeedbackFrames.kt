/*
 * Supplies fixed preview frames of the feedback sheet, keyed by string sid, each drawn on top of a
 * main-flow host frame. frame picks a case by sid and wraps the sheet in Over, so the host frame
 * is painted first and the sheet is drawn over it in the same Box. The sheet state comes from ui,
 * which combines the fixed telemetry sample from sampleInput with a remembered meta summary and,
 * when the screenshot is attached, a thumbnail drawn in code. Sheet passes that state to
 * FeedbackSheet with every handler empty, so each frame stays static.
 */
package om.tikram.app.feature.feedback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.navigation.MainFlowFrames

/**
 * Preview-harness frames for the shake-for-feedback sheet: a locked sid per mock state,
 * stage params applied directly to [FeedbackSheetUi] (no flow to climb to, no side effects).
 * Every callback is a no-op, so this harness never submits a ticket.
 */
object FeedbackFrames {

    /**
     * Each sid has the fb-NN- prefix, where the number gives its place in sids; frame matches
     * these exact strings, so renaming one changes which case a caller reaches.
     */
    const val TAB = "fb-01-tab"
    const val SHEET = "fb-02-sheet"
    const val FILLED = "fb-03-filled"
    const val SENDING = "fb-04-sending"
    const val LOGGED = "fb-05-logged"
    const val GOT_IT = "fb-06-got-it"
    const val SECURE = "fb-07-secure"
    const val REFUSED = "fb-08-refused"

    /** Every feedback frame sid. */
    val sids: List<String> = listOf(TAB, SHEET, FILLED, SENDING, LOGGED, GOT_IT, SECURE, REFUSED)

    /** The CTA-bearing frame sids. */
    val ctaSids: List<String> = listOf(SHEET, FILLED, SECURE, LOGGED, REFUSED)

    /** Renders [sid] over a main-flow host frame (`hm-home` unless noted); unknown sids fall
     *  back to the bare `hm-home` frame. */
    @Composable
    fun frame(sid: String, language: String) {
        // Shared empty lambda for the two trailing BugTab handlers; its type is inferred as () ->
        // Unit from the empty body.
        val none = {}
        // Sample report text, reused by the filled stages so those frames all show the same body.
        val sample = stringResource(R.string.smp_fb_text)
        when (sid) {
            // The tab frame has no sheet, so it stacks the host frame and BugTab in its own
            // full-size Box instead of going through Over.
            TAB -> Box(Modifier.fillMaxSize()) {
                MainFlowFrames.frame("hm-home", language)
                BugTab(null, {}, none, none)
            }
            // Empty text and the default closed flag give the untouched compose state; FILLED
            // differs only by the sample text and a third argument of true.
            SHEET -> Over(language) { Sheet(ui(SheetStage.Compose)) }
            FILLED -> Over(language) { Sheet(ui(SheetStage.Compose, sample, true)) }
            SENDING -> Over(language) { Sheet(ui(SheetStage.Sending, sample)) }
            // This sent stage carries an id and a link and no third value; GOT_IT below passes
            // nulls for both and only "offline", so the two frames cover both shapes of the sent
            // state.
            LOGGED -> Over(language) { Sheet(ui(SheetStage.Sent(240L, "http://203.0.113.5:3000/dev/app/issues/240", null), sample)) }
            GOT_IT -> Over(language) { Sheet(ui(SheetStage.Sent(null, null, "offline"), sample)) }
            // Failed carries a reason code, a readable detail and a retry delay of 600 seconds,
            // which is ten minutes.
            REFUSED -> Over(language) { Sheet(ui(SheetStage.Failed(reason = "rate_limited", detail = "Too many reports; try again later", retryAfterSec = 600), sample)) }
            // Here both the host frame and the sample trail switch to ob-07-pin, so ui also
            // reports the entry as "tab" instead of "shake"; open is passed as true.
            SECURE -> Over(language, "ob-07-pin") { Sheet(ui(SheetStage.Compose, stringResource(R.string.smp_fb_text), open = true, screen = "ob-07-pin")) }
            else -> MainFlowFrames.frame("hm-home", language)
        }
    }

    /** Draws [content] over the [base] main-flow host frame. */
    @Composable
    private fun Over(language: String, base: String = "hm-home", content: @Composable () -> Unit) {
        // Box draws its children in order, so the host frame goes first and content paints over
        // it.
        Box(Modifier.fillMaxSize()) {
            MainFlowFrames.frame(base, language)
            content()
        }
    }

    /**
     * Renders FeedbackSheet for the given state with all nine handler arguments as empty lambdas,
     * so taps in the preview change nothing.
     */
    @Composable
    internal fun Sheet(ui: FeedbackSheetUi) {
        FeedbackSheet(ui, {}, {}, {}, {}, {}, {}, {}, {}, {})
    }

    /** Builds a [FeedbackSheetUi] from the sample telemetry for [screen]. */
    @Composable
    internal fun ui(
        stage: SheetStage,
        text: String = "",
        open: Boolean = false,
        screenshot: ScreenshotState = ScreenshotState.Attached,
        screen: String = "hm-home",
    ): FeedbackSheetUi {
        // The sample is rebuilt on every composition; it only allocates fixed data, and its trail
        // also feeds the step list below.
        val input = sampleInput(screen)
        // Keyed on screen, so FeedbackMeta.build runs again only when the frame asks for a
        // different route, not on each recomposition.
        val meta = remember(screen) { FeedbackMeta.build(input) }
        // The arguments are positional, so their order must follow the FeedbackSheetUi
        // constructor; the bitmap is created only for the Attached state, and otherwise null is
        // passed alongside that state.
        return FeedbackSheetUi(
            text,
            if (screenshot == ScreenshotState.Attached) rememberPlaceholderShot() else null,
            screenshot,
            true,
            FeedbackTrail.steps(input.trail),
            FeedbackMeta.render(meta),
            open,
            false,
            stage,
            if (screen == "ob-07-pin") "tab" else "shake",
        )
    }

    /** The screenshot-attached state's thumbnail, drawn in code in the theme colours:
     *  a deliberately abstract "app screen under the sheet". */
    @Composable
    private fun rememberPlaceholderShot(): androidx.compose.ui.graphics.ImageBitmap {
        // The colours are read outside remember, so a theme change yields new colours; as the
        // remember key, they make the bitmap redraw.
        val colors = LocalTikramColors.current
        return remember(colors) {
            // Fixed pixel size of the thumbnail, independent of the real device; all the shapes
            // below are laid out in these coordinates.
            val w = 390
            val h = 844
            androidx.compose.ui.graphics.ImageBitmap(w, h).also { bmp ->
                val canvas = androidx.compose.ui.graphics.Canvas(bmp)
                val paint = androidx.compose.ui.graphics.Paint()
                paint.color = colors.surface
                // The background fills the whole 390 by 844 bitmap before the other shapes are
                // drawn over it.
                canvas.drawRect(androidx.compose.ui.geometry.Rect(0f, 0f, w.toFloat(), h.toFloat()), paint)
                paint.color = colors.band
                // The top band spans the full width from y 0 to 250.
                canvas.drawRect(androidx.compose.ui.geometry.Rect(0f, 0f, w.toFloat(), 250f), paint)
                paint.color = colors.card
                // Two cards inset 16 px on each side, so each is 358 px wide and 140 px tall, with
                // a 20 px gap between them from y 420 to 440.
                canvas.drawRoundRect(16f, 280f, w - 16f, 420f, 22f, 22f, paint)
                canvas.drawRoundRect(16f, 440f, w - 16f, 580f, 22f, 22f, paint)
                paint.color = colors.honey
                // The bottom bar is 56 px tall with a corner radius of 28, half its height, so its
                // ends are fully round.
                canvas.drawRoundRect(16f, 760f, w - 16f, 816f, 28f, 28f, paint)
            }
        }
    }

    /** A representative telemetry sample whose trail ends on [screen]. */
    fun sampleInput(screen: String = "hm-home"): MetaInput = MetaInput(
        installId = "5c1d2e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f",
        entryPoint = "shake",
        entryPointShake = true,
        permissions = "attached",
        nowEpochMs = 1_790_000_000_000L,
        timestampLocal = "2026-09-30 09:13:20 +04:00",
        timestampUtc = "2026-09-30T05:13:20Z",
        appUptimeMs = 5_400L,
        currentRoute = screen,
        navArgs = linkedMapOf(
            "job_id" to null,
            "thread_id" to "a0b1c2d3-e4f5-4a6b-8c7d-9e0f1a2b3c4d",
            "offer_id" to null,
            "household_id" to "b1c2d3e4-f5a6-4b7c-8d9e-0f1a2b3c4d5e",
            "merchant_id" to null,
        ),
        userRole = "owner",
        entryRole = "customer",
        currentRole = "customer",
        signedIn = true,
        trail = listOf(
            TrailEntry(1_790_000_000_000L - 62_000, "route", "ob-02-language"),
            TrailEntry(1_790_000_000_000L - 58_000, "language", "ar"),
            TrailEntry(1_790_000_000_000L - 57_000, "tap", "Continue (50%,88%)"),
            TrailEntry(1_790_000_000_000L - 56_000, "route", "ob-03a-welcome-1"),
            TrailEntry(1_790_000_000_000L - 50_000, "tap", "Next (50%,88%)"),
            TrailEntry(1_790_000_000_000L - 49_000, "route", "ob-04-role"),
            TrailEntry(1_790_000_000_000L - 44_000, "tap", "tap radiobutton (50%,40%)"),
            TrailEntry(1_790_000_000_000L - 43_000, "tap", "Continue (50%,88%)"),
            TrailEntry(1_790_000_000_000L - 42_000, "route", "ob-05-phone"),
            TrailEntry(1_790_000_000_000L - 30_000, "tap", "Send code (50%,88%)"),
            TrailEntry(1_790_000_000_000L - 29_000, "route", "ob-06-otp"),
            TrailEntry(1_790_000_000_000L - 20_000, "route", "ob-07-pin"),
            TrailEntry(1_790_000_000_000L - 9_000, "route", "ob-09-name"),
            TrailEntry(1_790_000_000_000L - 4_000, "tap", "Done (50%,88%)"),
            TrailEntry(1_790_000_000_000L - 3_000, "route", screen),
        ),
        networkCalls = listOf(
            NetCall(1_790_000_000_000L - 30_000, "POST", "auth/otp", 200, 412, "9b1f0c2e6d3a4f5b8c7d9e0f1a2b3c4d"),
            NetCall(1_790_000_000_000L - 21_000, "POST", "auth/verify", 200, 388, "0c2e6d3a4f5b8c7d9e0f1a2b3c4d5e6f"),
            NetCall(1_790_000_000_000L - 12_000, "POST", "devices", 201, 655, "6d3a4f5b8c7d9e0f1a2b3c4d5e6f7a8b"),
            NetCall(1_790_000_000_000L - 11_000, "GET", "me", 200, 120, "4f5b8c7d9e0f1a2b3c4d5e6f7a8b9c0d"),
            NetCall(1_790_000_000_000L - 4_000, "PATCH", "me", 200, 143, "8c7d9e0f1a2b3c4d5e6f7a8b9c0d1e2f"),
            NetCall(1_790_000_000_000L - 2_000, "GET", "households/{id}", 200, 98, "9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b"),
            NetCall(1_790_000_000_000L - 1_500, "GET", "jobs", 0, 10_012, "1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d", error = "SocketTimeoutException"),
        ),
        lastError = ErrorRecord(
            epochMs = 1_790_000_000_000L - 1_500,
            type = "java.net.SocketTimeoutException",
            message = "timeout",
            stackFingerprint = listOf(
                "at okhttp3.internal.http2.Http2Stream.waitForIo(Http2Stream.kt:698)",
                "at om.tikram.app.data.net.TikramClient.execute(TikramClient.kt:151)",
            ),
            screen = screen,
            network = true,
        ),
        recentErrors = emptyList(),
        build = BuildInfo(
            versionName = "0.1-design",
            versionCode = 1,
            gitSha = "492944a1b2c3",
            buildType = "debug",
            debug = true,
            dataLayerMode = "live",
            apiBase = "http://203.0.113.50:18063/v1",
            uiModeVariant = "legacy",
        ),
        device = DeviceInfo(
            manufacturer = "samsung",
            model = "SM-G991B",
            androidRelease = "14",
            androidSdk = 34,
            locked = true,
            powerSave = "normal",
            freeStorageMb = 7612L,
            widthDp = 369,
            widthPx = 800,
            heightPx = 468,
            multiWindow = false,
            landscape = false,
        ),
        settings = SettingsInfo(
            resolvedLanguage = "ar",
            localeTag = "ar-OM",
            rtl = true,
            fontScale = 1.0f,
            dataSaver = "default",
            darkMode = false,
            jobSharing = false,
            ttsConfigured = true,
        ),
        connectivity = ConnectivityInfo(networkClass = "wifi", metered = false),
    )
}
