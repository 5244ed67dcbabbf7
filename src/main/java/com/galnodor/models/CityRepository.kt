package com.galnodor.models

import com.parse.ParseCloud
import org.json.JSONObject

/**
 * The backend's cities. Answers are kept until a forced update asks the backend again.
 */
object CityRepository {

    private val cache = HashMap<Map<String, Any?>, Any?>()
    private var forceUpdate = false

    fun setForceUpdate(force: Boolean) {
        forceUpdate = force
    }

    /** The city's id when the point lies in that city, else null. */
    fun findCityId(cityObjectId: String, latitude: Double, longitude: Double): String? =
        call("findCity", mapOf("cityId" to cityObjectId, "latitude" to latitude, "longitude" to longitude))

    /** The id of the city whose area holds the point, or null. */
    fun findCityIdAt(latitude: Double, longitude: Double): String? =
        call("findCity", mapOf("latitude" to latitude, "longitude" to longitude))

    /** The payment methods the city configures, or null when it has none of its own. */
    fun getCityPaymentMethodIds(cityId: String): List<String>? =
        call("getCityPaymentMethods", mapOf("cityId" to cityId))

    @Synchronized
    private fun <T> call(function: String, params: Map<String, Any?>): T? {
        val key = params + ("function" to function)

        if (forceUpdate) {
            cache.clear()
            forceUpdate = false
        }

        // A null answer comes back as JSONObject.NULL.
        @Suppress("UNCHECKED_CAST")
        return cache.getOrPut(key) { ParseCloud.callFunction<Any?>(function, params) }
            .takeIf { it != JSONObject.NULL } as T?
    }
}
