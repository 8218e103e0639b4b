/*
 * Keeps SDK settings in a private SharedPreferences file named "sjKeylessSdk", behind one shared
 * instance. initialize must run before any property is read or written, because the lateinit
 * storage throws otherwise. Every setter writes synchronously with commit().
 */
package net.solritia.sjkeylesssdk.lib.utils

import android.content.Context
import android.content.SharedPreferences
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import org.json.JSONObject

class SJAppState {
    companion object {
        private val instance = SJAppState()
        public val shared: SJAppState
            get() = instance
    }

    private lateinit var storage: SharedPreferences

    fun initialize(context: Context) {
        // Repeat calls keep the first storage.
        if (::storage.isInitialized) return
        storage = nonSecureStorage(context)
    }

    private fun nonSecureStorage(
        context: Context,
    ): SharedPreferences {
        return context.getSharedPreferences(
            "sjKeylessSdk",
            Context.MODE_PRIVATE,
        )
    }

    var apiKey: String?
        get() = storage.getString("apiKey", null)
        set(newValue) {
            with (storage.edit()) {
                putString("apiKey", newValue)
                commit()
            }
        }

    /**
     * Falls back to the built-in URL until one is stored.
     */
    var baseUrl: String
        get() = storage.getString("baseUrl", null) ?: "https://cloud.vendor.example"
        set(newValue) {
            with (storage.edit()) {
                putString("baseUrl", newValue)
                commit()
            }
        }

    var vehicleSession: SJVehicleSession?
        get() {
            // The session is stored as its JSON string and rebuilt on every read, and setting null
            // removes the entry.
            val jsonString = storage.getString("vehicleSession", null) ?: return null
            return SJVehicleSession.fromJson(JSONObject(jsonString))
        }
        set(newValue) {
            with (storage.edit()) {
                putString("vehicleSession", newValue?.toJson())
                commit()
            }
        }

    /**
     * Clears the key and the session but keeps baseUrl.
     */
    fun clean() {
        apiKey = null
        vehicleSession = null
    }
}
