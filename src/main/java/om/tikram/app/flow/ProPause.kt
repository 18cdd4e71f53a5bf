/*
 * A pause scope, company or technician from proPauseFromMe, with its unparsed end string.
 */
package om.tikram.app.flow

data class ProPause(val scope: String, val until: String)
