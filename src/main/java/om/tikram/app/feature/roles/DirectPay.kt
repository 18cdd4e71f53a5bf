package om.tikram.app.feature.roles

import om.tikram.app.data.model.DirectPaySettings

/**
 * Pure direct pay summary over three channels (`cash`, `bank`, `mobile`). State: nothing
 * configured → [off]; one on → that name; more → joined with " · " (U+00B7).
 *
 * The caller passes the already-resolved labels ([cash]/[bank]/[mobile]/[off]). A channel counts
 * only when actually configured (a cash flag, a non-blank bank name+IBAN pair, a non-blank mobile
 * detail).
 */
internal object DirectPay {
  fun summary(settings: DirectPaySettings, cash: String, bank: String, mobile: String, off: String): String {
    val on = buildList {
      if (settings.acceptCash) add(cash)
      // Needs both name and IBAN non-blank; either alone, or whitespace only, leaves bank out.
      if (settings.bankAccountName.isNotBlank() && settings.bankIban.isNotBlank()) add(bank)
      if (settings.mobileDetail.isNotBlank()) add(mobile)
    }
    // Order is always cash, bank, mobile, so cash plus mobile gives "Cash · Mobile".
    return if (on.isEmpty()) off else on.joinToString(" · ")
  }
}
