package om.tikram.app.design

/** The five emergency hazard categories. */
enum class SafetyHazard { Gas, Fire, WaterElectric, BiteSting, Injury }
