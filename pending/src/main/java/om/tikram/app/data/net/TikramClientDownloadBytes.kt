package om.tikram.app.data.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.media.AttachmentRules

private class TikramClientDownloadBytes(
    private val downloadUrl: String,
    private val client: TikramClient,
    private val maxBytes: Long,
) {
    suspend operator fun invoke(): ByteArray {
        // Absolute URLs are used as given; anything else is resolved against the base URL.
        val url = downloadUrl.toHttpUrlOrNull() ?: client.baseUrl.resolve(downloadUrl)
            ?: throw java.io.IOException("bad download_url '$downloadUrl'")
        val response = client.http.newCall(Request.Builder().url(url).get().build()).await()
        // use closes the response on every exit path, including the throws below.
        response.use {
            // Runs before the status check, so a request that is no longer current fails the same
            // way even on an HTTP error.
            client.requireRequestCurrent()
            if (it.code !in 200..299)
                throw TikramApiException(
                    code = "download_failed",
                    status = it.code,
                    message = "Download answered HTTP ${it.code}",
                )
            val body = it.body ?: throw java.io.IOException("empty download")
            // contentLength is -1 when no length is declared; that passes this check and leaves
            // the bounded read to enforce the limit. With maxBytes 1000, a declared 1200 fails
            // here before any byte is read.
            val declaredBytes = body.contentLength()
            if (declaredBytes > maxBytes) {
                throw java.io.IOException("download of $declaredBytes bytes is over $maxBytes")
            }
            // The blocking stream read runs on the IO dispatcher. A null from readAtMost is
            // treated as over the limit.
            val bytes = withContext(Dispatchers.IO) {
                AttachmentRules.readAtMost(body.byteStream(), maxBytes)
                    ?: throw java.io.IOException("download over $maxBytes bytes")
            }
            // Checked again because the read can take long enough for the request to stop being
            // current.
            client.requireRequestCurrent()
            if (bytes.size.toLong() > maxBytes) {
                throw java.io.IOException("download over $maxBytes bytes")
            }
            return bytes
        }
    }
}
