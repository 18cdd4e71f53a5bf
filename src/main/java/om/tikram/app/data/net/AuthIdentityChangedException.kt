/*
 * An IOException, so handlers catching I/O failures also catch an identity change.
 */
package om.tikram.app.data.net

import java.io.IOException

class AuthIdentityChangedException : IOException("authenticated identity changed")
