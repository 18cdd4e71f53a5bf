package om.tikram.app.feature.pay

/** Card brands the pay feature tells apart. */
internal enum class CardBrand { Visa, Mastercard, OmanNet, Named, Plain }
