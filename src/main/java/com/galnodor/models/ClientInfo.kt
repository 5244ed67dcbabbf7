package com.galnodor.models

/** The logged-in client as the drawer header shows it. */
data class ClientInfo(
    val name: String?,
    val phone: String?,
    val photoUrl: String?,
    val rating: Double?,
    val id: String?
)
