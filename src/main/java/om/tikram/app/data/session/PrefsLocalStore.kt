/*
 * Stores string values by key in a private SharedPreferences file, where a null value deletes the
 * key. put queues the write asynchronously, while putDurable blocks until it is written.
 */
package om.tikram.app.data.session

import android.content.Context
import android.content.SharedPreferences

/**
 * The on-device key/value store backed by a plain `SharedPreferences` file.
 */
class PrefsLocalStore(context: Context) : LocalStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(
        key: String,
        value: String?,
    ) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    override fun putDurable(
        key: String,
        value: String?,
    ): Boolean =
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()

    companion object {
        const val NAME = "tikram-data"
    }
}
