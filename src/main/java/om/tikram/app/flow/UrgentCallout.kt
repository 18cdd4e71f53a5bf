package om.tikram.app.flow

/**
 * An urgent callout for the given hazard (gas or electrical).
 */
data class UrgentCallout(val hazard: UrgentHazard)
