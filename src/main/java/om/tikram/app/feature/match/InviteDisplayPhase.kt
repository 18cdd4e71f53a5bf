/*
 * Names seven invite display phases; their declaration order fixes each one's ordinal.
 */
package om.tikram.app.feature.match

enum class InviteDisplayPhase {
    AwaitingRound,
    Inviting,
    RequestStatus,
    WaitingForOffers,
    OffersAvailable,
    NoOffersNotice,
    NoProsAvailable,
}
