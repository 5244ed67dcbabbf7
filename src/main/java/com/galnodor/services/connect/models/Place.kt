/*
 * Gson fills these classes from the service's JSON. Snake_case keys are mapped through
 * @SerializedName, the other fields match by name, and any field may come back null.
 */
package com.galnodor.services.connect.models

import com.google.gson.annotations.SerializedName

/** A place found by the reverse-geocoding service. */
class Place(
    @SerializedName("display_name") val displayName: String?,
    val address: PlaceAddress?
)

class PlaceAddress(
    val state: String?,
    val county: String?,
    val suburb: String?,
    @SerializedName("house_number") val houseNumber: String?,
    val postcode: String?
)
