package om.tikram.app.feature.onboarding

/** Named states of the phone sheet's helper line. [Helper] is the default. */
enum class PhoneHint { Helper, Invalid, TooMany, Sms, Timeout }
