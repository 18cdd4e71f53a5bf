package om.tikram.app.data.model

/** Which part of the hours cannot be saved. */
enum class MerchantHoursError { Weekly, Closures }
