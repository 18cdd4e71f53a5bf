/*
 * Reads an access and refresh token pair from a CMF object; both tokens go through reqString,
 * while expires_in is an optional Int.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Tokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int?,
) {
    companion object {
        fun fromCmf(o: CmfObject) = Tokens(
            accessToken = o.reqString("access_token"),
            refreshToken = o.reqString("refresh_token"),
            expiresIn = o.int("expires_in"),
        )
    }
}
