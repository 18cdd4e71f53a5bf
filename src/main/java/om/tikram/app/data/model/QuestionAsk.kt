package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A question card. `answer_type` is the answer mode; `chips` of `{code,label}`;
 * `dont_know_allowed` tells whether a "don't know" answer is offered; timer;
 * `why_we_ask`.
 */
data class QuestionAsk(
    val id: String,
    val cardCode: String?,
    val subtype: String?,
    val text: String?,
    val whyWeAsk: String?,
    val answerType: String?,
    val chips: List<Chip>,
    val dontKnowAllowed: Boolean?,
    val timerS: Int?,
    val state: String?,
    val closed: Boolean = false,
    /** Answer chip labels. */
    val answerChips: List<String> = emptyList(),
    val safetyEventId: String? = null,
    /** Example answers. */
    val examples: List<String> = emptyList(),
) {
    /** True when any chip is a real choice rather than a control code. */
    val hasRealChoices: Boolean
        get() = chips.any { it.code !in NON_CHOICE_CODES }

    companion object {
        /**
         * Chips with these codes are controls rather than answers. A chip list holding only these
         * counts as having no real choices.
         */
        private val NON_CHOICE_CODES = setOf("dont_know", "not_done")

        /**
         * Only id is required. closed turns an absent field into false, while dontKnowAllowed
         * keeps the absence as null.
         */
        fun fromCmf(o: CmfObject): QuestionAsk = QuestionAsk(
            id = o.reqString("id"),
            cardCode = o.string("card_code"),
            subtype = o.string("subtype"),
            text = o.string("text"),
            whyWeAsk = o.string("why_we_ask"),
            answerType = o.string("answer_type"),
            chips = o.objects("chips") { Chip.fromCmf(it) },
            dontKnowAllowed = o.bool("dont_know_allowed"),
            timerS = o.int_("timer_s"),
            state = o.string("state"),
            closed = o.bool("closed") == true,
            answerChips = o.strings("answer_chips"),
            safetyEventId = o.string("safety_event_id"),
            examples = o.strings("examples"),
        )
    }
}
