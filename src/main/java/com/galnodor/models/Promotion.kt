package com.galnodor.models

import com.parse.ParseClassName
import com.parse.ParseCloud
import com.parse.ParseObject
import org.json.JSONArray

/** A promotion of the backend, for one city or global. */
@ParseClassName("Promotion")
class Promotion : ParseObject() {

    val title: String? get() = getString("title")
    val description: String? get() = getString("description")
    val promoData: JSONArray get() = getJSONArray("promoData") ?: JSONArray()

    fun isGlobal(): Boolean = getBoolean("global")

    fun hasPromoData(): Boolean = has("promoData")

    companion object {
        /** The promotions the backend offers this user at the point, in that city. */
        fun fetchFor(userId: String?, latitude: Double, longitude: Double, cityId: String): List<Promotion>? {
            val params = mapOf(
                "userId" to userId, "latitude" to latitude, "longitude" to longitude, "cityId" to cityId
            )
            return ParseCloud.callFunction("getPromotions", params)
        }
    }
}
