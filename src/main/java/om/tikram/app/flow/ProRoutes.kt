/*
 * Helpers that turn pro-side data into display values for the flow screens: a merchant card from
 * the profile and active context, localized direct-fee notes and a commission percentage for a
 * lead, the choice of lead to show, and a back handler returning to the list.
 */
package om.tikram.app.flow

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.UserContext
import om.tikram.app.design.AvatarKind
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.pay.directFeeNote
import om.tikram.app.feature.pro.MerchantUi

@Composable
@ReadOnlyComposable
internal fun merchantOf(proMe: ProMe?, active: UserContext?, person: String?): MerchantUi {
    // The active context's role wins, then the profile's first role; a missing or unrecognised
    // role gets the dispatcher label.
    val role = active?.role ?: proMe?.roles?.firstOrNull()
    val roleLabel = when (role) {
        "owner" -> stringResource(R.string.ctx_owner)
        "technician" -> stringResource(R.string.ctx_technician)
        else -> stringResource(R.string.pri_dispatcher)
    }
    val name = proMe?.merchantName ?: active?.displayName.orEmpty()
    val avatar = if (role == "technician") AvatarKind.Suresh else AvatarKind.Joseph
    return MerchantUi(name, person.orEmpty(), roleLabel, avatar)
}

@Composable
internal fun directFeeNotes(lead: LeadView): List<String> {
    // Without a fee there are no notes, whatever direct methods the lead lists.
    val fee = lead.feeBaisa ?: return emptyList()
    val omr = formatOmr(fee)
    val cash = stringResource(R.string.pro_fee_cash)
    val bank = stringResource(R.string.pro_fee_bank)
    val mobile = stringResource(R.string.pro_fee_mobile)
    return lead.directMethods.mapNotNull { directFeeNote(it, omr, cash, bank, mobile) }
}

// Share of the price not paid out as earnings, in percent, rounded to the nearest whole number.
internal fun commissionPct(lead: LeadView): Int {
    val price = lead.priceBaisa ?: return 0
    val earnings = lead.earningsBaisa ?: return 0
    if (price <= 0) return 0
    // Adding half the price before dividing rounds to nearest, e.g. price 1000, earnings 875 gives
    // (12500 + 500) / 1000 = 13.
    return (((price - earnings) * 100 + price / 2) / price).toInt()
}

// Prefers the lead of the current invitation, then the first unfinished lead, then any lead.
internal fun pickLead(model: FlowModel, leads: List<LeadView>): LeadView? =
    leads.firstOrNull { it.invitationId == model.invitationId }
        ?: leads.firstOrNull { !it.finished }
        ?: leads.firstOrNull()

@Composable
fun ProInviteBack(switcherOpen: Boolean, toList: () -> Unit) {
    // Disabled while the switcher is open, so back presses then do not call toList.
    BackHandler(enabled = !switcherOpen, onBack = toList)
}
