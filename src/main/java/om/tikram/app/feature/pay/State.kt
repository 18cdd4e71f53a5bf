package om.tikram.app.feature.pay

import java.util.Locale

import om.tikram.app.R

/** True when an enabled card method is among the sheet's methods. Pure and testable. */
internal fun payHasCard(state: PayUiState): Boolean =
    state.methods.any { it.method == PayMethod.Card && it.enabled }

// Limit note for a method; only OmanNet has one.
internal fun payLimitMessage(method: PayMethod): Int? =
    when (method) {
        // There is no else branch, so a new PayMethod won't compile here until its limit is
        // decided.
        PayMethod.OmanNet -> R.string.pay_omn_limit
        PayMethod.Cash, PayMethod.Bank, PayMethod.Mobile, PayMethod.Card -> null
    }

/** The heading for the direct-pay flows, derived from the offered methods in a fixed
 *  order (cash · bank transfer · mobile payment). `allThree` is the whole-sentence
 *  text for the full set; a subset is built here from the prefix and the per-method
 *  names. Null when nothing is offered. Pure, testable. */
internal fun directPayHeading(
    offered: Collection<String>,
    allThree: String,
    prefix: String,
    cash: String,
    bank: String,
    mobile: String,
): String? {
    // The fixed order comes from these checks, not from offered. For example, {mobile_payment,
    // cash} gives prefix + "cash · mobile".
    val names = buildList {
        if ("cash" in offered) add(cash)
        if ("bank_transfer" in offered) add(bank)
        if ("mobile_payment" in offered) add(mobile)
    }
    return when {
        names.isEmpty() -> null
        // Size 3 means all three keys were offered, even if offered also holds other keys.
        names.size == 3 -> allThree
        else -> prefix + names.joinToString(" · ")
    }
}

/** The fee line under a direct-pay method row. The per-method pattern takes
 *  %s = the rendered fee number. Unknown methods → null, so they print nothing.
 *  Pure, testable. */
internal fun directFeeNote(
    method: String,
    feeOmr: String,
    cash: String,
    bank: String,
    mobile: String,
): String? {
    val pattern = when (method) {
        "cash" -> cash
        "bank_transfer" -> bank
        "mobile_payment" -> mobile
        else -> return null
    }
    // Locale.US keeps the result independent of the device locale.
    return pattern.format(Locale.US, feeOmr)
}
