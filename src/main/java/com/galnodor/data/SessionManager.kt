/*
 * Stores the session in the "session" SharedPreferences file, one key per value, with each write
 * applied asynchronously. Ride checks read rideId and rideStatus, and settings come from whatever
 * Parse config was last fetched.
 */
package com.galnodor.data

import android.content.Context
import com.parse.ParseConfig

/**
 * The session kept on the device (SharedPreferences): ride state, cashback, promotion, city,
 * payment methods and token. The settings come from the last fetched backend config.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * A new Settings is built on each read, so a caller that keeps one holds a snapshot of the
     * config at that moment.
     */
    val settings: Settings
        get() = Settings(ParseConfig.getCurrentConfig())

    val token: String? get() = prefs.getString("token", null)
    val rideStatus: String? get() = prefs.getString("rideStatus", null)
    val lastRideId: String? get() = prefs.getString("lastRideId", null)
    /**
     * Unlike hasRideInProgress, these compare the status case-sensitively.
     */
    val isRideFinished: Boolean get() = rideStatus == RideStatus.FINISHED
    val isRideClosed: Boolean get() = rideStatus == RideStatus.CLOSED
    val promoCode: String? get() = prefs.getString("promoCode", null)
    val paymentMethod: String? get() = prefs.getString("paymentMethod", null)

    /**
     * Null when no amount was ever stored, which tells that case apart from a stored 0.
     */
    val lastRideCashback: Float?
        get() = if (prefs.contains("lastRideCashback")) prefs.getFloat("lastRideCashback", 0f) else null

    var lastRideCashbackChecked: String?
        get() = prefs.getString("lastRideCashbackChecked", null)
        set(value) = putString("lastRideCashbackChecked", value)

    /**
     * A ride counts as active while its id is stored and not empty.
     */
    fun hasActiveRide(): Boolean = !prefs.getString("rideId", null).isNullOrEmpty()

    fun hasRideInProgress(): Boolean =
        hasActiveRide() && rideStatus.equals(RideStatus.IN_PROGRESS, ignoreCase = true)

    fun hasLastRide(): Boolean = prefs.contains("lastRideId")

    fun hasPendingRide(): Boolean = !prefs.getString("pendingRide", null).isNullOrEmpty()

    fun clearRideStatus() {
        // Only the active ride's id and status are removed; lastRideId stays, so hasLastRide keeps
        // its answer.
        prefs.edit().remove("rideId").remove("rideStatus").apply()
    }

    fun clearSession() {
        // Removes every key, the token included.
        prefs.edit().clear().apply()
    }

    fun setSessionInvalid(invalid: Boolean) {
        prefs.edit().putBoolean("sessionInvalid", invalid).apply()
    }

    fun setLastRideCashback(amount: Float?) {
        if (amount == null) {
            prefs.edit().remove("lastRideCashback").apply()
        } else {
            prefs.edit().putFloat("lastRideCashback", amount).apply()
        }
    }

    fun setDriversTime(time: String?) = putString("driversTime", time)

    fun setPromoCode(code: String?) = putString("promoCode", code)

    fun setPromotionId(id: String?) = putString("promotionId", id)

    fun setCityId(id: String?) = putString("cityId", id)

    fun savePaymentMethods(methods: List<String>) {
        // The set drops duplicates and keeps no order; the first list entry becomes the chosen
        // payment method, or null for an empty list.
        prefs.edit().putStringSet("paymentMethods", methods.toSet())
            .putString("paymentMethod", methods.firstOrNull()).apply()
    }

    private fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
