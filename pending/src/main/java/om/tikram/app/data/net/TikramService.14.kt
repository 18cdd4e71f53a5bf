package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.UserContext

// Suspend calls that read and save the pro account settings, notes, licence
// statements and fees through the Tikram API client.
class TikramService(private val client: TikramClient) {

    // Pro knowledge base (CMF, "pro/knowledge").
    suspend fun proKnowledge(): ProKnowledge =
        ProKnowledge.fromCmf(client.get("pro/knowledge").obj())

    suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote =
        ProKnowledgeNote.fromCmf(
            client.post("pro/knowledge/notes", body.toCmf()).obj(),
        )

    // Pro account / settings.
    suspend fun createMerchant(body: MerchantIn, idempotencyKey: String?): UserContext =
        UserContext.fromCmf(client.post("pro/merchants", body.toCmf(), idempotencyKey).obj())

    suspend fun licenceStatements(): List<LicenceRow> =
        client.get("pro/licence-statements").obj()
            .objects("statements") { LicenceRow.fromCmf(it) }

    suspend fun saveLicenceStatements(rows: List<LicenceRow>): List<LicenceRow> {
        val body = cmfObject { putList("statements", rows) { it.toCmf() } }
        // Returns the statements parsed from the response body, not the rows passed in.
        return client.put("pro/licence-statements", body)
            .obj().objects("statements") { LicenceRow.fromCmf(it) }
    }

    /**
     * A missing, empty or whitespace-only note comes back as null, never as "".
     */
    suspend fun defaultOfferNote(): String? {
        val o = client.get("pro/default-note").obj()
        return o.string("notes")?.trim()?.takeIf { it.isNotEmpty() }
    }

    suspend fun saveDefaultOfferNote(notes: String?): String? {
        // Trims and caps the note at 280 characters, so 300 characters of text sends only the
        // first 280; null sends an empty string rather than leaving the key out.
        val body = cmfObject { put("notes", notes?.trim()?.take(280) ?: "") }
        return client.put("pro/default-note", body)
            .obj().string("notes")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A missing "extra_bp" reads as 0.
     */
    suspend fun voluntaryFee(): Int =
        client.get("pro/voluntary-fee").obj().int("extra_bp") ?: 0

    suspend fun saveVoluntaryFee(extraBp: Int): Int {
        val body = cmfObject { put("extra_bp", extraBp) }
        // Returns the value read back from the response, not extraBp; a missing "extra_bp" reads
        // as 0.
        return client.put("pro/voluntary-fee", body).obj().int("extra_bp") ?: 0
    }

    // Direct-pay settings.
    suspend fun directPay(): DirectPaySettings =
        DirectPaySettings.fromCmf(client.get("pro/direct-pay").obj())

}
