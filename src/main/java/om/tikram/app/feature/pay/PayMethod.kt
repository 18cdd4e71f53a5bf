package om.tikram.app.feature.pay

/** The ways of paying the UI can render. */
enum class PayMethod { Card, OmanNet, Cash, Bank, Mobile }
