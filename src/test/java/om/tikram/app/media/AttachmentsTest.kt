/*
 * Checks that a video passed to Attachments.fromCapture comes back as a ready attachment whose
 * place text, kept in a user-data box, no longer appears, while the byte length stays the same.
 * The test builds the MP4 box by box in memory and writes it to the cache directory first.
 */
package om.tikram.app.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds one box from a 4-byte big-endian size that counts the 8-byte header, then the
     * 4-character type in ISO-8859-1, then the parts joined in order. For example, box("mdat",
     * ByteArray(32)) starts with the bytes 0, 0, 0, 40.
     */
    private fun box(type: String, vararg content: ByteArray): ByteArray {
        val body = content.fold(ByteArray(0)) { all, part -> all + part }
        val size = body.size + 8
        return byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()) +
            type.toByteArray(Charsets.ISO_8859_1) + body
    }

    @Test
    fun aRecordedVideoLosesTheLocationKeptInItsUserData() = runBlocking {
        val place = "+23.5880+058.3829/"
        val video = ByteArrayOutputStream().apply {
            write(box("ftyp", "isom".toByteArray(), ByteArray(4)))
            write(box("moov", box("udta", box("\u00A9xyz", place.toByteArray()))))
            write(box("mdat", ByteArray(32)))
        }.toByteArray()
        val file = File(app.cacheDir, "take.mp4").apply { writeBytes(video) }

        val result = Attachments.fromCapture(app, file, "video")

        val bytes = (result as AttachmentResult.Ready).attachment.bytes
        assertEquals(video.size, bytes.size)
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains(place))
    }
}
