package om.tikram.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.abs
import om.tikram.standin.StandInAndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource

/**
 * What a Robolectric-hosted activity shows, read and driven through its Compose semantics: the
 * visible texts, a picture of the window, and the taps, typing and back presses of the start
 * command.
 */
class StartScreen(private var controller: ActivityController<out ComponentActivity>) {
    private val activity get() = controller.get()

    /**
     * Lets [ms] of time pass on the main looper, frame by frame, and as much real time, in which
     * the answers of a server on this machine come in.
     */
    fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val step = minOf(left, FRAME_MS)
            looper.idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
            left -= step
        }
    }

    /** The texts and descriptions on screen, top of the tree first. */
    fun texts(): List<String> = nodes().flatMap { node ->
        val c = node.config
        (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
    }.filter { it.isNotBlank() }

    /** Draws the screen into a bitmap: the activity's window, then any sheet or dialog over it. */
    fun picture(): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = IntArray(2)
        for (window in windows()) {
            window.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /** Writes [picture] as a PNG to [file]. */
    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Taps the node that shows [label] (its text or description) and can be clicked, as a finger
     * would: in the topmost window that has one, the first that no control drawn after it covers
     * (an overlay drawn over a list, or its scrim, covers the row beneath it; of two offers' buttons
     * one under the other, the first is taken), else the one drawn last; one that takes the finger
     * itself (a drawn tab, a drag handle) gets a touch at its centre instead.
     */
    fun tap(label: String) {
        val clickable = windows().asReversed().map { window -> nodes(listOf(window)).filter { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        fun reached(nodes: List<SemanticsNode>, shows: (SemanticsNode) -> Boolean) =
            nodes.filter(shows).let { found -> found.firstOrNull { !covered(it, nodes) } ?: found.lastOrNull() }
        val node = clickable.firstNotNullOfOrNull { nodes -> reached(nodes) { label in labels(it) } }
            ?: clickable.firstNotNullOfOrNull { nodes -> reached(nodes) { labels(it).any { l -> label in l } } }
        if (node != null) return node.config[SemanticsActions.OnClick].action?.invoke().let { }
        for (window in windows().asReversed()) {
            val shown = roots(window).flatMap { root -> tree(root.semanticsOwner.rootSemanticsNode) }
                .firstOrNull { labels(it).any { l -> label in l } } ?: continue
            return touch(window, shown.boundsInWindow.center.x, shown.boundsInWindow.center.y)
        }
        error("nothing to tap shows \"$label\"; on screen: ${texts()}")
    }

    /** Whether one of [clickable] drawn after [node], other than a control inside it, lies over its centre. */
    private fun covered(node: SemanticsNode, clickable: List<SemanticsNode>): Boolean {
        val centre = node.boundsInWindow.center
        return clickable.drop(clickable.indexOf(node) + 1).any { over ->
            centre in over.boundsInWindow && generateSequence(over.parent) { it.parent }.none { it.id == node.id }
        }
    }

    /**
     * Touches what shows [label] with a finger, down and up at its centre, even where it takes a
     * click: a hold-to-talk mic then gets the press and the lift that [tap]'s click passes by.
     */
    fun press(label: String) {
        for (window in windows().asReversed()) {
            val shown = nodes(listOf(window)).lastOrNull { labels(it).any { l -> label in l } } ?: continue
            return touch(window, shown.boundsInWindow.center.x, shown.boundsInWindow.center.y)
        }
        error("nothing to press shows \"$label\"; on screen: ${texts()}")
    }

    /**
     * Flips the switch on the row showing [label]: a switch shows no text of its own, so the one
     * level with the label is taken, as a finger finds it beside its title.
     */
    fun switch(label: String) {
        for (window in windows().asReversed()) {
            val on = nodes(listOf(window))
            val shown = on.firstOrNull { labels(it).any { l -> label in l } }?.boundsInWindow ?: continue
            val toggle = on.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
                .filter { it.boundsInWindow.top < shown.bottom && it.boundsInWindow.bottom > shown.top }
                .minByOrNull { abs(it.boundsInWindow.center.y - shown.center.y) } ?: break
            return toggle.config[SemanticsActions.OnClick].action?.invoke().let { }
        }
        error("no switch beside \"$label\"; on screen: ${texts()}")
    }

    /** A finger down and up at ([x], [y]) of [window], through the activity as a touch arrives. */
    private fun touch(window: View, x: Float, y: Float) {
        val at = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(at, at + if (action == MotionEvent.ACTION_UP) 50 else 0, action, x, y, 0)
            if (window === activity.window.decorView) activity.window.callback.dispatchTouchEvent(event) else window.dispatchTouchEvent(event)
            event.recycle()
            settle(50)
        }
    }

    /** Shakes the phone: three jolts of the accelerometer a fifth of a second apart. */
    fun shake() {
        val sensors = activity.getSystemService(SensorManager::class.java)!!
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: error("this phone has no accelerometer")
        repeat(3) {
            val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(30f, 0f, 9.8f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
            shadowOf(sensors).sendSensorEventToListeners(event)
            settle(200)
        }
    }

    /**
     * Scrolls until what shows [label] is on screen: the list around it brings it to its middle;
     * one not laid out yet is looked for a screen further at a time in the first list.
     */
    fun scroll(label: String) {
        repeat(20) {
            val all = windows().asReversed().flatMap { window -> roots(window).flatMap { tree(it.semanticsOwner.rootSemanticsNode) } }
            val shown = all.firstOrNull { labels(it).any { l -> label in l } }
            val list = shown?.let { generateSequence(it.parent) { p -> p.parent }.firstOrNull(::scrolls) }
                ?: all.firstOrNull(::scrolls) ?: error("nothing scrolls to \"$label\"; on screen: ${texts()}")
            // Bounds in the window are clipped to the list; where it lies is not.
            val by = shown?.let { it.positionInWindow.y + it.size.height / 2f - list.boundsInWindow.center.y }
                ?: (list.boundsInWindow.height * 0.8f)
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, by)
            settle(100)
            if (shown != null) return
        }
        error("no \"$label\" after scrolling; on screen: ${texts()}")
    }

    private fun scrolls(node: SemanticsNode) = node.config.getOrNull(SemanticsActions.ScrollBy) != null

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    /** Types [text] into the field showing [field] (its label or text), or the first field. */
    fun type(field: String?, text: String) {
        val fields = nodes(topFirst = true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // A field's label may stand on the box around it rather than on the field itself.
        val node = (if (field == null) fields.firstOrNull() else fields.firstOrNull { labels(it).any { l -> field in l } })
            ?: field?.let { nodes(topFirst = true).filter { n -> labels(n).any { l -> field in l } } }
                ?.firstNotNullOfOrNull { box -> tree(box).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
            ?: error("no field${field?.let { " showing \"$it\"" }.orEmpty()}; on screen: ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /**
     * Answers the permission request the app has just made, as a person does in the system's
     * dialog: grants the requested permissions when [grant], and hands the result to the request.
     */
    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        check(request != null && request !== answered) { "no permission request is waiting; on screen: ${texts()}" }
        answered = request
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The dialog answers as the result of the activity's permission request, which also ends
        // that request: an activity takes one at a time and turns a later one down at once.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    private var answered: ShadowActivity.PermissionsRequest? = null

    /**
     * Answers the open picker (gallery, GetContent) with [file], as the system picker returns a
     * pick: a URI the app can read, in the data and in the clip data a multiple pick reads.
     */
    fun pick(file: File) {
        val request = startedForResult("picker") { it.action != MediaStore.ACTION_IMAGE_CAPTURE && it.action != MediaStore.ACTION_VIDEO_CAPTURE }
        val uri = Uri.fromFile(file)
        val data = Intent().setData(uri).apply { clipData = ClipData.newRawUri(null, uri) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * Answers the open camera request as the camera app does: writes [file]'s bytes to the output
     * URI the app gave and returns OK.
     */
    fun photo(file: File) {
        val request = startedForResult("camera") { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        @Suppress("DEPRECATION")
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("the camera request names no output URI")
        file.copyTo(fileOf(output), overwrite = true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    /**
     * The app's file behind [uri]: a file URI's path, or the file its FileProvider shares under that
     * content URI (written to directly: closing a provider's descriptor needs java.io opened to
     * Robolectric on this JVM).
     */
    private fun fileOf(uri: Uri): File = if (uri.scheme == "file") File(uri.path!!) else
        activity.dataDir.walk().firstOrNull { it.isFile && runCatching { FileProvider.getUriForFile(activity, uri.authority!!, it) }.getOrNull() == uri }
            ?: error("no file of the app is shared as $uri")

    /**
     * The latest activity the app started for a result that [matches]; the other requests still
     * waiting are dropped: no step answers them later.
     */
    private fun startedForResult(what: String, matches: (Intent) -> Boolean): Intent {
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.toList()
        return started.firstOrNull(matches) ?: error("no $what is open; on screen: ${texts()}")
    }

    /** A file of the project (its path from the project's folder) or a test resource of that name. */
    private fun given(name: String): File = File(name).takeIf { it.isFile }
        ?: javaClass.classLoader?.getResource(name)?.let { File(it.toURI()) }
        ?: error("no file or test resource \"$name\"")

    /**
     * The person leaves the app and opens it again from the launcher: the activity is finished
     * through its lifecycle and a new one starts from the launcher's intent, in the same process.
     */
    fun reopen() {
        activity.finish()
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
    }

    /**
     * Follows one step of the start command: `tap:<text>`, `press:<text>`, `switch:<text>`,
     * `type:[<field>=]<text>`, `scroll:<text>`, `back`, `shake`, `allow`, `deny`, `pick:<file>`,
     * `photo:<file>`, `reopen`, `wait:<ms>`.
     */
    fun follow(step: String) {
        val verb = step.substringBefore(':').trim()
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> tap(arg)
            "press" -> press(arg)
            "switch" -> switch(arg)
            "type" -> if ('=' in arg) type(arg.substringBefore('='), arg.substringAfter('=')) else type(null, arg)
            "scroll" -> scroll(arg)
            "back" -> back()
            "shake" -> shake()
            "allow" -> answerPermissions(grant = true)
            "deny" -> answerPermissions(grant = false)
            "pick" -> pick(given(arg.trim()))
            "photo" -> photo(given(arg.trim()))
            "reopen" -> reopen()
            "wait" -> settle(arg.trim().toLong())
            else -> error("unknown step \"$step\": use tap:<text>, press:<text>, switch:<text>, type:[<field>=]<text>, scroll:<text>, back, shake, allow, deny, pick:<file>, photo:<file>, reopen or wait:<ms>")
        }
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * The merged semantics nodes that lie on screen, window by window (the topmost window first
     * when [topFirst]), each window's tree from the top.
     */
    private fun nodes(topFirst: Boolean = false): List<SemanticsNode> =
        nodes(if (topFirst) windows().asReversed() else windows())

    /** The merged semantics nodes of [windows] that lie on screen, in that order, each tree from the top. */
    private fun nodes(windows: List<View>): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        for (window in windows) {
            fun walk(node: SemanticsNode) {
                val b = node.boundsInWindow
                if (b.width > 0f && b.height > 0f && b.right > 0f && b.bottom > 0f &&
                    b.left < window.width && b.top < window.height
                ) out += node
                node.children.forEach(::walk)
            }
            roots(window).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        }
        return out
    }

    /** This activity's windows, bottom first: its own, then the sheets, dialogs and popups over it. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // A sheet, dialog or popup window's context wraps the activity.
        return views.filterIsInstance<View>().filter { view ->
            view.isAttachedToWindow && view.visibility == View.VISIBLE && (
                view === activity.window.decorView ||
                    generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
                )
        }
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The phone's microphone, the host's part of a recording: Robolectric's MediaRecorder writes
     * nothing to the file the app names, so when the app stops it this leaves there what the
     * recorder would have written, a clip of silence as long as the take, and gives Robolectric's
     * media retriever and player its length, as they would read it from the file.
     */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        private var startedAt = 0L

        @Implementation
        override fun start() {
            super.start()
            startedAt = SystemClock.uptimeMillis()
        }

        @Implementation
        override fun stop() {
            super.stop()
            val ms = SystemClock.uptimeMillis() - startedAt
            File(outputPath).writeBytes(silentM4a(ms, audioSamplingRate, audioEncodingBitRate))
            ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(outputPath), ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
        }
    }

    companion object {
        /** A phone-sized screen for the start command and the start tests. */
        const val PHONE = "w411dp-h891dp-xhdpi"

        /** The launcher's intent for this app, as the home screen sends it. */
        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(ApplicationProvider.getApplicationContext<Context>().packageName)

        /**
         * Starts the app as Android starts its process: the manifest's startup provider first
         * (Robolectric creates no manifest providers by itself, robolectric#8461), then
         * [MainActivity] from the launcher's intent.
         */
        fun launch(): StartScreen {
            // Frames then come only as [settle] lets time pass, not all at once while the looper
            // idles (Robolectric's default runs a running animation to its end there).
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
            // The device keys of a live sign-in are made in the stand-in keystore.
            StandInAndroidKeyStore.install()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "om.tikram.app.androidx-startup")
            // The phone has an accelerometer, as phones do (Robolectric's sensor manager starts with none).
            val sensors = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            // The phone knows where it stands, in Muscat (Al Khuwair), as a phone with its GPS on
            // does: its last fix, which the app reads once location is allowed (Robolectric's
            // location service starts with none).
            val locations = ApplicationProvider.getApplicationContext<Context>().getSystemService(LocationManager::class.java)
            shadowOf(locations).setLastKnownLocation(
                LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 23.5880
                    longitude = 58.3829
                    accuracy = 8f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            // Nothing here turns speech into words: the phone has no on-device recognizer (Robolectric's
            // says it has one, then hears nothing), so a voice note is recorded by [Microphone].
            ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
            return StartScreen(Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup())
        }

        private const val FRAME_MS = 16L

        /**
         * [ms] of silence as the app asks it of the recorder: mono AAC-LC at [rate] Hz in an
         * MPEG-4 file (ftyp, the frames in mdat, then moov with one sound track in one chunk).
         */
        private fun silentM4a(ms: Long, rate: Int, bitRate: Int): ByteArray {
            // One mono AAC frame of silence holds 1,024 samples.
            val frame = byteArrayOf(0x01, 0x40, 0x20, 0x07)
            val frames = ((ms * rate / 1000 + 1023) / 1024).toInt()
            fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
            fun box(type: String, vararg parts: ByteArray): ByteArray =
                ints(8 + parts.sumOf { it.size }) + type.toByteArray() + parts.fold(ByteArray(0)) { a, b -> a + b }
            fun full(type: String, vararg parts: ByteArray) = box(type, ints(0), *parts)
            val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            val rateIndex = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000).indexOf(rate)
            // AAC-LC, the rate's index, one channel.
            val config = (2 shl 11) or (rateIndex shl 7) or (1 shl 3)
            val esds = byteArrayOf(0x03, 25, 0, 1, 0, 0x04, 17, 0x40, 0x15, 0, 0, 0) + ints(bitRate, bitRate) +
                byteArrayOf(0x05, 2, (config shr 8).toByte(), config.toByte(), 0x06, 1, 0x02)
            val ftyp = box("ftyp", "M4A ".toByteArray(), ints(0), "M4A isommp42".toByteArray())
            val mdat = box("mdat", *Array(frames) { frame })
            val stbl = box(
                "stbl",
                full("stsd", ints(1), box("mp4a", ints(0, 1, 0, 0, 0x10010, 0, rate shl 16), full("esds", esds))),
                full("stts", ints(1, frames, 1024)),
                full("stsc", ints(1, 1, frames, 1)),
                full("stsz", ints(frame.size, frames)),
                full("stco", ints(1, ftyp.size + 8)),
            )
            val minf = box("minf", full("smhd", ints(0)), box("dinf", full("dref", ints(1), box("url ", ints(1)))), stbl)
            val mdia = box(
                "mdia",
                full("mdhd", ints(0, 0, rate, frames * 1024, 0x55C40000)),
                full("hdlr", ints(0), "soun".toByteArray(), ints(0, 0, 0), "SoundHandler\u0000".toByteArray()),
                minf,
            )
            val trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, ms.toInt(), 0, 0, 0, 0x01000000), matrix, ints(0, 0)), mdia)
            val mvhd = full("mvhd", ints(0, 0, 1000, ms.toInt(), 0x10000, 0x01000000, 0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2))
            return ftyp + mdat + box("moov", mvhd, trak)
        }
    }
}
