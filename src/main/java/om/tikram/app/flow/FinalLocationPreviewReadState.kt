/*
 * Three outcomes of a preview read, one recorded as FinalLocationPreviewReceipt.readState.
 */
package om.tikram.app.flow

enum class FinalLocationPreviewReadState { Loading, Succeeded, Failed }
