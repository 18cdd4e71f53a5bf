package om.tikram.app.feature.places

/**
 * What kind of business place this is.
 *
 * [wireValue] is the snake_case value that is stored; the enum name is only the label.
 */
enum class BusinessPlaceSubtype(val wireValue: String) {
    /**
     * Changing a wireValue stops it matching values already stored; renaming a constant does not.
     */
    Office("office"),
    Shop("shop"),
    RestaurantOrCafe("restaurant_or_cafe"),
    Clinic("clinic"),
    Warehouse("warehouse"),
    Other("other"),
}
