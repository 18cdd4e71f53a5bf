package om.tikram.app.data.repo

/**
 * A server-backed read: loading, value, or failure.
 * Failures carry the last-known value.
 */
sealed class Remote<out T> {
  object Loading : Remote<Nothing>()
  data class Ready<T>(val value: T) : Remote<T>()
  data class Failed<T>(val error: Throwable, val last: T?) : Remote<T>()

  /**
   * A Failed read still yields its last-known value, possibly null; Loading never has one.
   */
  val valueOrNull: T?
    get() = when (this) {
      is Ready -> value
      is Failed -> last
      is Loading -> null
    }
}
