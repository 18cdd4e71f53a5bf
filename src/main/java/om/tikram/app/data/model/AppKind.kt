/*
 * String identifiers for the customer, partner and ustad app kinds.
 */
package om.tikram.app.data.model

/** The app-kind identifiers. */
object AppKind {
    const val CUSTOMER = "customer"
    const val PARTNER = "partner"
    const val USTAD = "ustad"
}
