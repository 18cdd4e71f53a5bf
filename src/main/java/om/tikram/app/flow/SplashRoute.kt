package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import om.tikram.app.feature.launch.LandmarkSplash
import om.tikram.app.feature.launch.Landmarks

/** Splash screen: today's landmark, then the root destination the model picks after the splash. */
@Composable
fun SplashRoute(model: FlowModel, root: (String) -> Unit) {
    val dayIdx = Landmarks.todayIndex()
    val delivered = remember { { true } }
    // afterSplash() is read only when the splash finishes, not during composition; keying on model
    // and root replaces the lambda if either changes.
    val done = remember(model, root) { { root(model.afterSplash()) } }
    LandmarkSplash(dayIdx, delivered, done)
}
