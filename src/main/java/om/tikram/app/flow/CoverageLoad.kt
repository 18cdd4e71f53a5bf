package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.feature.roles.BusinessCoverageSetup

/** The leads checklist's read of the business coverage (where it works and its location). */
internal sealed interface CoverageLoad {
    data object Loading : CoverageLoad
    data class Loaded(val coverage: MerchantCoverage) : CoverageLoad
    /** The server has no coverage settings for this business (404). */
    data object Unavailable : CoverageLoad
    data object Failed : CoverageLoad
}

/** Reads the coverage once; a 404 reads as [CoverageLoad.Unavailable], any other failure as failed. */
internal suspend fun loadCoverage(read: suspend () -> MerchantCoverage): CoverageLoad =
    try {
        CoverageLoad.Loaded(read())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        if (e is TikramApiException && e.status == 404) CoverageLoad.Unavailable else CoverageLoad.Failed
    }

/**
 * The checklist's where and location steps. Version 0 counts as never saved; "where" needs a zone
 * or a cell, "location" a pin. While loading or after a failure both stay unknown.
 */
internal fun coverageSetup(load: CoverageLoad): Pair<BusinessCoverageSetup, BusinessCoverageSetup> = when (load) {
    CoverageLoad.Loading, CoverageLoad.Failed -> BusinessCoverageSetup.Unknown to BusinessCoverageSetup.Unknown
    CoverageLoad.Unavailable -> BusinessCoverageSetup.Unavailable to BusinessCoverageSetup.Unavailable
    is CoverageLoad.Loaded -> {
        val c = load.coverage
        val saved = c.version > 0L
        val where = if (saved && (c.zones.isNotEmpty() || c.cells.isNotEmpty())) BusinessCoverageSetup.Saved else BusinessCoverageSetup.Required
        val location = if (saved && c.pin != null) BusinessCoverageSetup.Saved else BusinessCoverageSetup.Required
        where to location
    }
}
