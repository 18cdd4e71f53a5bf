/*
 * Declares the Room database for the change queue and the three frame tables, and hands out one
 * shared instance per process. The migration from version 2 to 3 is built with the device id read
 * from local preferences when that instance is first created.
 */
package om.tikram.app.data.queue

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import om.tikram.app.data.session.PrefsLocalStore

/**
 * The local store: the queue of writes waiting for the next sync, and the
 * frame transport (outbox, inbox and per-device state).
 */
@Database(
    entities = [QueuedChange::class, MsgOutboxRow::class, MsgInboxRow::class, MsgStateRow::class],
    version = 3,
)
abstract class TikramDatabase : RoomDatabase() {
    /**
     * Room supplies the body of this method and of messages(); callers should get DAOs only
     * through get(context).
     */
    abstract fun queuedChanges(): QueuedChangeDao
    abstract fun messages(): MsgDao

    companion object {
        const val NAME = "tikram.db"

        @Volatile private var instance: TikramDatabase? = null

        fun get(context: Context): TikramDatabase = instance ?: synchronized(this) {
            // The device id is read only when the database is first built in this process, so the
            // 2-to-3 migration uses whatever value was stored at that moment.
            instance ?: Room.databaseBuilder(
                context.applicationContext, TikramDatabase::class.java, NAME,
            )
                .addMigrations(
                    MsgTransportCompatibility.MIGRATION_1_2,
                    MsgTransportCompatibility.migration2To3(
                        PrefsLocalStore(context.applicationContext).get("device_id"),
                    ),
                )
                .build()
                .also { instance = it }
        }
    }
}
