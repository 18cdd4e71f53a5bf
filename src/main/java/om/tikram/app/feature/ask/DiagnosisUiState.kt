/*
 * Holds the immutable state of one diagnosis result: confidence percentage, diagnosis text,
 * category and steps, price mode with formatted amounts, booking flags, chat history and photos.
 */
package om.tikram.app.feature.ask

import om.tikram.app.design.PriceMode
import om.tikram.app.design.PriceRangeText

/**
 * As a data class, copy() changes single fields and keeps the rest; the defaulted trailing fields
 * may be left out at construction.
 */
data class DiagnosisUiState(
  val pct: Int,
  val diagnosis: String,
  val category: String,
  val steps: List<String>,
  val mode: PriceMode,
  val modeLabel: String,
  val amount: String,
  val amountUnit: String?,
  val sum: String?,
  val guarantee: String?,
  val ready: Boolean,
  val fiveLine: String,
  val kashifAvailable: Boolean = true,
  val canBook: Boolean = true,
  val kashifLabel: String? = null,
  val ctaLabel: String? = null,
  val resultNote: String? = null,
  val said: String? = null,
  val history: List<ChatLine> = emptyList(),
  val historyKey: String? = null,
  val photos: List<PhotoNote> = emptyList(),
  // Structured price range; null when only the formatted `amount`/`sum` strings exist.
  val sumRange: PriceRangeText? = null,
)
