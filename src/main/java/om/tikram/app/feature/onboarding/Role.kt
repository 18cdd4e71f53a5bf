/*
 * Two onboarding roles; only Pro sets the notifications state's flag.
 */
package om.tikram.app.feature.onboarding

enum class Role { Customer, Pro }
