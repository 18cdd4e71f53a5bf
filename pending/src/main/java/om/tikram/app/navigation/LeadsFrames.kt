package om.tikram.app.navigation

import androidx.compose.runtime.Composable
import om.tikram.app.feature.roles.ProLeadsScreen
import om.tikram.app.fixtures.LeadsSample

/**
 * Frames for routes outside [MainFlow]. "rn-pro-leads" renders the Pro leads screen from sample
 * data, with every callback a no-op.
 */
object LeadsFrames {
    /**
     * The only id this object handles; [frame] draws nothing for any other sid.
     */
    val sids = listOf("rn-pro-leads")

    @Composable
    fun frame(sid: String, language: String) {
        // One shared no-op serves every zero-argument callback of the screen.
        val none = {}
        if (sid == "rn-pro-leads") {
            ProLeadsScreen(
                LeadsSample.leads(language),
                none,
                none,
                none,
                { _: Int -> },
                { _: String -> },
                { _: String -> },
                { _: String -> },
                none,
                none,
                { _: Int -> },
            )
        }
    }
}
