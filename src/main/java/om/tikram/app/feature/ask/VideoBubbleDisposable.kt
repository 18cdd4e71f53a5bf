/*
 * On dispose, clears the prepared and error listeners on the current VideoView, if there is one,
 * stops its playback, and then closes the owned temporary files.
 */
package om.tikram.app.feature.ask

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VideoBubbleDisposable(
    private val ownedFiles: VideoTempFiles,
    private val playerState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        val player = playerState.value
        player?.setOnPreparedListener(null)
        player?.setOnErrorListener(null)
        player?.stopPlayback()
        ownedFiles.close()
    }
}
