package om.tikram.app.feature.onboarding

/** Error states of the phone screen. */
enum class PhoneError { Invalid, TooMany, Sms, Offline, Timeout }
