/*
 * Holds a safety card's icon, headline, sub text and list of steps.
 */
package om.tikram.app.design

class SafetyCardV7(
    val icon: SafetyIcon,
    val headline: String,
    val sub: String,
    val steps: List<SafetyStepV7>
)
