/*
 * Lists the seven sections the done receipt's content can hold.
 */
package om.tikram.app.feature.job

enum class DoneContentSection { DirectPay, Payment, CarePrompt, BeforeAfter, Checklist, Guarantee, Concern }
