/*
 * Declares the queue's database operations: insert a change, read pending rows oldest first as a
 * live stream or once, look one up by id, and move a row to synced or rejected.
 */
package om.tikram.app.data.queue

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueuedChangeDao {
    /**
     * Replacing on conflict means re-inserting an existing id overwrites every column, so
     * defaulted fields such as status go back to pending.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(change: QueuedChange)

    /** The local write queue as a reactive stream. */
    @Query("SELECT * FROM queued_change WHERE status = 'PENDING' ORDER BY client_at_millis ASC")
    fun pending(): Flow<List<QueuedChange>>

    /** Point-in-time read (one-shot, not reactive). */
    @Query("SELECT * FROM queued_change WHERE status = 'PENDING' ORDER BY client_at_millis ASC")
    suspend fun pendingNow(): List<QueuedChange>

    @Query("SELECT * FROM queued_change WHERE id = :id")
    suspend fun byId(id: String): QueuedChange?

    @Query(
        "UPDATE queued_change SET status = 'SYNCED', server_id = :serverId, reason = NULL, " +
            "synced_at_millis = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id = :id",
    )
    /**
     * Returns the number of rows changed, 0 when no row has that id; the timestamp is whole
     * seconds times 1000.
     */
    suspend fun markSynced(id: String, serverId: String?): Int

    @Query(
        "UPDATE queued_change SET status = 'REJECTED', reason = :reason, " +
            "synced_at_millis = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id = :id",
    )
    suspend fun markRejected(id: String, reason: String?): Int
}
