/*
 * A Compose screen lets the user edit direct payment options: whether cash is accepted, a bank
 * account name, an IBAN and a mobile payment detail. Each value lives in local saveable state
 * seeded from the incoming settings. The save button builds a new DirectPaySettings from that
 * state and hands it to onSave, so the caller owns persistence. While saving is true, every input
 * and the button are disabled, and the button shows a loading state.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.statusBarInset

/**
 * تعديل طرق الدفع المباشر:
 *  - سماح الدفع نقداً.
 *  - اسم الحساب البنكي / الآيبان.
 *  - بيانات الجوال للدفع.
 *  - عند الحاجة إلى بطاقة: نص لإضافة بطاقة.
 */
@Composable
fun DirectPayScreen(
    settings: DirectPaySettings,
    saving: Boolean,
    onBack: () -> Unit,
    onSave: (DirectPaySettings) -> Unit,
) {
    // Each rememberSaveable is keyed on its incoming field, so a new settings value with a
    // different field throws away the local edit and reseeds it. For example, if a save turns
    // acceptCash to true, cash restarts from true. The edits also survive configuration changes.
    var cash by rememberSaveable(settings.acceptCash) { mutableStateOf(settings.acceptCash) }
    var name by rememberSaveable(settings.bankAccountName) { mutableStateOf(settings.bankAccountName) }
    var iban by rememberSaveable(settings.bankIban) { mutableStateOf(settings.bankIban) }
    var mobile by rememberSaveable(settings.mobileDetail) { mutableStateOf(settings.mobileDetail) }

    TikramScreen {
        // The content area gets no horizontal or bottom padding; the Column below adds 16.dp on
        // each side instead.
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 0.dp,
            bottomPadding = 0.dp,
            topBar = {
                TikramAppBar(title = stringResource(R.string.direct_pay_title), onBack = onBack)
            },
            bottomBar = {
                PrimaryButton(
                    text = stringResource(R.string.direct_pay_save),
                    enabled = !saving,
                    loading = saving,
                    onClick = {
                        onSave(DirectPaySettings(cash, name, iban, mobile, settings.needsCard))
                    },
                )
            },
        ) {
            // Children are spaced 12.dp apart, so the optional card notice adds no gap when it is
            // absent.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This reads settings.needsCard rather than local state, because the screen never
                // edits that flag.
                if (settings.needsCard) {
                    BodyText(
                        stringResource(R.string.pay_direct_add_card),
                        bold = true,
                    )
                }

                TikramCard(cornerRadius = 8.dp, padding = 8.dp) {
                    // The whole row toggles cash, not just the text. It carries the Switch role
                    // for accessibility and ignores taps while saving.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(enabled = !saving, role = Role.Switch) { cash = !cash }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TikramText(
                            stringResource(R.string.direct_pay_cash),
                            type = TikramType.titleLarge,
                            modifier = Modifier.weight(1f),
                        )
                        // The on/off label shows the local, unsaved cash value, so it flips as
                        // soon as the row is tapped, before any save.
                        TikramText(
                            stringResource(if (cash) R.string.direct_pay_on else R.string.direct_pay_off),
                            type = TikramType.bodyLarge,
                        )
                    }
                }

                TikramCard(cornerRadius = 16.dp, padding = 14.dp) {
                    // Edits only change local state. Nothing reaches the caller until the save
                    // button is pressed.
                    Field(
                        value = name,
                        onValueChange = { name = it },
                        label = stringResource(R.string.direct_pay_account),
                        enabled = !saving,
                    )
                    // The IBAN field asks for an ASCII keyboard and uppercase input. What gets
                    // stored is exactly the value passed to onValueChange.
                    Field(
                        value = iban,
                        onValueChange = { iban = it },
                        label = stringResource(R.string.direct_pay_iban),
                        modifier = Modifier.padding(top = 12.dp),
                        keyboardType = KeyboardType.Ascii,
                        uppercase = true,
                        enabled = !saving,
                    )
                    // The mobile detail uses a plain text keyboard and no uppercase, so it accepts
                    // free text rather than only digits.
                    Field(
                        value = mobile,
                        onValueChange = { mobile = it },
                        label = stringResource(R.string.direct_pay_mobile),
                        modifier = Modifier.padding(top = 12.dp),
                        keyboardType = KeyboardType.Text,
                        enabled = !saving,
                    )
                }
            }
        }
    }
}
