/*
 * Three fixed values, whose declaration order gives ordinals Unknown 0, Applied 1 and Active 2.
 */
package om.tikram.app.feature.roles

enum class ProBusinessStatus { Unknown, Applied, Active }
