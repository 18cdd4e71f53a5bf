/*
 * Five states an offer card's status field can take.
 */
package om.tikram.app.design

enum class OfferStatus { Accepts, Declined, Asks, Waiting, Expired }
