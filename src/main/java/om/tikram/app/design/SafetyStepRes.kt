package om.tikram.app.design

/**
 * Resource-backed step: an icon, a text resource and an optional condition resource.
 */
class SafetyStepRes(
    val icon: SafetyIcon,
    val text: Int,
    val condition: Int? = null,
)
