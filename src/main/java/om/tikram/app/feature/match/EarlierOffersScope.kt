/*
 * Pairs a nullable request key with a nullable round id; scopes are equal only when both match.
 */
package om.tikram.app.feature.match

internal data class EarlierOffersScope(val requestKey: String?, val roundId: String?)
