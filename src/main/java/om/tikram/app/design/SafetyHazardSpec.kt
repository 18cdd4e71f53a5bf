package om.tikram.app.design

/** The per-hazard content: header icon, headline and sub text resources, and the steps. */
class SafetyHazardSpec(
    val icon: SafetyIcon,
    val headline: Int,
    val sub: Int,
    val steps: List<SafetyStepRes>
)
