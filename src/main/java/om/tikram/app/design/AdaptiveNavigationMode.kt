/*
 * Lists three navigation layouts: bottom bar, side rail and drawer.
 */
package om.tikram.app.design

enum class AdaptiveNavigationMode {
    BottomBar,
    Rail,
    Drawer,
}
