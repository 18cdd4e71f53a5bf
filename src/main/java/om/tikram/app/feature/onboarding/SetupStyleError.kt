package om.tikram.app.feature.onboarding

/** Why applying the chosen look failed. [Offline] = no connection; [Failed] = anything else. */
enum class SetupStyleError { Failed, Offline }
