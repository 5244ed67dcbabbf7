package com.galnodor.models

import com.parse.ParseCloud

/** A driver of the backend, with its service's map icon, colour and vehicle. */
class Driver(val mapIcon: String?, val color: String?, val vehicleType: String?) {

    enum class VehicleType(val value: String) {
        Car("car"), Motorcycle("motorcycle"), Bicycle("bicycle")
    }

    companion object {
        fun vehicleTypeOf(value: String?): VehicleType? =
            VehicleType.values().find { it.value.equals(value, ignoreCase = true) }

        /** The drivers available now. */
        fun fetchAvailable(): List<Driver> {
            val drivers: List<Map<String, Any?>> =
                ParseCloud.callFunction("getAvailableDrivers", emptyMap<String, Any>())
            return drivers.map {
                Driver(it["mapIcon"] as String?, it["color"] as String?, it["vehicleType"] as String?)
            }
        }
    }
}
