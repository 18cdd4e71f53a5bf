/*
 * Builds the provider inbox screen from the live model's notifications, resolving each title and
 * body against current resources. Tapping a row finds that note again by id, marks it read, then
 * passes its link to LinkOpener.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import om.tikram.app.feature.pro.ProInboxRowUi
import om.tikram.app.feature.pro.ProInboxScreen
import om.tikram.app.navigation.RoleNav
import om.tikram.app.notify.LinkOpener

/** The provider notification inbox. */
@Composable
fun ProInboxRoute(
    model: FlowModel,
    nav: RoleNav,
) {
    val res = LocalContext.current.resources
    // The tap handler re-reads the inbox instead of using this list, so it acts on notes as they
    // are when tapped.
    val notifications = model.live.proInbox()
    ProInboxScreen(
        notifications =
        notifications.map {
            ProInboxRowUi(it.id, it.title.resolve(res), it.body.resolve(res), unread = !it.read)
        },
        onBack = nav.back,
        onOpen =
        remember(nav, model) {
            { id: Long ->
                // Opening a note goes through the shared deep-link navigator (LinkOpener).
                val n = model.live.proInbox().firstOrNull { it.id == id }
                // An id no longer in the inbox is ignored: nothing is marked or opened.
                if (n != null) {
                    model.live.markProRead(id)
                    LinkOpener.open(model, n.link, nav.go, nav.root)
                }
            }
        },
    )
}
