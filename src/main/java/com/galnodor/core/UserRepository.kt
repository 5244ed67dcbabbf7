/*
 * Holds the logged-in user, rebuilt by refresh from a blocking backend fetch; it is null when no
 * one is logged in.
 */
package com.galnodor.core

import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * The logged-in user, fetched again from the backend on each refresh.
 */
object UserRepository {

    var currentUser: User? = null
        private set

    fun refresh(): UserRepository {
        // fetch blocks on the network, so refresh belongs off the main thread; it returns this so
        // calls can be chained.
        currentUser = ParseUser.getCurrentUser()?.let { User(it.fetch()) }
        return this
    }

    /**
     * Each property reads the wrapped ParseUser when asked, so it reflects the object's current
     * fields.
     */
    class User(val parseObject: ParseUser) {
        val objectId: String? get() = parseObject.objectId
        val name: String? get() = parseObject.getString("name")
        val phone: String? get() = parseObject.getString("phone")
        val rating: Double? get() = parseObject.getNumber("rating")?.toDouble()
        val photo: ParseFile? get() = parseObject.getParseFile("photo")
        val isVerified: Boolean get() = parseObject.getBoolean("verified")
        val cityObject: ParseObject? get() = parseObject.getParseObject("city")
    }
}
