/*
 * Twenty-two row kinds for the Me screen list; each MeRow names one through its kind field.
 */
package om.tikram.app.feature.roles

/** Identifies a Me screen row. */
enum class MeRowKind {
    Household, Places, Notifications, HomeCare, AiHelp, Payment, Pros, Privacy, Security,
    Voice, Style, History, Language, ProTranslate, VoluntaryFee, DirectPay, Company,
    Knowledge, Help, Licences, Version, SignOut,
}
