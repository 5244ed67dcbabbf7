package com.galnodor.models

import com.parse.ParseCloud

/** The payment methods of the backend. */
object PaymentRepository {

    fun fetchForCity(methodIds: List<String>): List<Map<String, Any?>> =
        ParseCloud.callFunction("getPaymentMethods", mapOf("ids" to methodIds))

    fun fetchDefault(): List<Map<String, Any?>> =
        ParseCloud.callFunction("getPaymentMethods", emptyMap<String, Any>())

    /**
     * The ids of the methods open to this user (those of no user, or of this one), the saved
     * default first when it is among them.
     */
    fun selectPaymentMethod(
        defaultPayment: String?, methods: List<Map<String, Any?>>, userObjectId: String?
    ): List<String> {
        val ids = methods.filter { it["userId"] == null || it["userId"] == userObjectId }
            .map { it["id"].toString() }
        return ids.sortedByDescending { it == defaultPayment }
    }
}
