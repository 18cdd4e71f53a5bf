package om.tikram.app.feature.launch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Timing state of the splash, held in Compose snapshot state. */
internal class SplashClock {
    /**
     * Long-specialised state avoids boxing on each update; the nullable times need the generic
     * holder.
     */
    var elapsed by mutableLongStateOf(0L)

    var readyAt by mutableStateOf<Long?>(null)

    var exitAt by mutableStateOf<Long?>(null)
}
