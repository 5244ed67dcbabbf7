/*
 * Copies the ten menu switches out of the session's settings into one value object.
 */
package com.galnodor.models

import com.galnodor.data.SessionManager

/** Which drawer entries and footer contacts the settings turn on. */
data class MenuConfig(
    val showHelp: Boolean,
    val hideContact: Boolean,
    val whatsappContact: Boolean,
    val facebookUrl: String?,
    val instagramUrl: String?,
    val showRetrospective: Boolean,
    val showScheduledRides: Boolean,
    val showInvite: Boolean,
    val driversEnabled: Boolean,
    val driverSignupEnabled: Boolean
) {
    companion object {
        fun forSession(sessionManager: SessionManager): MenuConfig {
            // settings builds a new Settings on each read, so reading it once here takes every
            // field from the same config.
            val settings = sessionManager.settings
            // Arguments are positional and must follow the constructor's order; two Booleans
            // swapped would still compile.
            return MenuConfig(
                settings.showHelp, settings.hideContact, settings.whatsappContact,
                settings.facebookUrl, settings.instagramUrl, settings.showRetrospective,
                settings.showScheduledRides, settings.showInvite, settings.driversEnabled,
                settings.driverSignupEnabled
            )
        }
    }
}
