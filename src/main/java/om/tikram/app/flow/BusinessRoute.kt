/*
 * Shows a back button, a section title and a card of four ghost buttons. Each button passes a
 * fixed route string to the go callback, so the caller does the actual navigation.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BackButton
import om.tikram.app.design.GhostButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen

/**
 * Business settings menu linking to the business sub-screens.
 */
@Composable
fun BusinessRoute(go: (String) -> Unit, onBack: () -> Unit) {
    TikramScreen {
        // Content sits at the top-left of the full screen, with 16dp margins on each side.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back navigation goes to onBack, and this screen keeps no state of its own.
            BackButton(onBack)
            SectionTitle(stringResource(R.string.bh_business))
            TikramCard(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                // Each route string must match a name the go handler recognises; a mismatch is not
                // caught at compile time.
                GhostButton(stringResource(R.string.bs_what_you_do), { go("rn-me-business-capabilities") })
                GhostButton(stringResource(R.string.bs_where_you_work), { go("rn-me-business-where") })
                GhostButton(stringResource(R.string.bs_location), { go("rn-me-business-location") })
                GhostButton(stringResource(R.string.bh_opening_hours), { go("rn-me-business-hours") })
            }
        }
    }
}
