/*
 * States of reading the home; loadMeHome yields only Loaded or Failed.
 */
package om.tikram.app.feature.roles

import om.tikram.app.data.model.Home

sealed interface MeHomeLoad {
    data object Loading : MeHomeLoad
    data class Loaded(val home: Home?) : MeHomeLoad
    data class Failed(val error: Throwable) : MeHomeLoad
}
