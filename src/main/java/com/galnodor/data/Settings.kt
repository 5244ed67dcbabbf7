/*
 * Reads each value from the given Parse config once, when built, so a later config fetch doesn't
 * change an existing instance.
 */
package com.galnodor.data

import com.parse.ParseConfig

/**
 * The app's settings, read from the backend's Parse config.
 */
class Settings(config: ParseConfig) {
    /**
     * A missing boolean key reads as false.
     */
    val hasPendingCashback = config.getBoolean("hasPendingCashback")
    val isCashbackEnabled = config.getBoolean("isCashbackEnabled")
    /**
     * Strings with a default give that default when the key is missing; those without one give
     * null.
     */
    val destinyUrl: String = config.getString("destinyUrl", "")
    val originId: String? = config.getString("originId")
    val originType: String? = config.getString("originType")
    val originAddress: String? = config.getString("originAddress")
    val isAutocompleteEnabled = config.getBoolean("isAutocompleteEnabled")
    val isRideFlagEnabled = config.getBoolean("isRideFlagEnabled")
    val toLabel = config.getBoolean("toLabel")
    val hasStops = config.getBoolean("hasStops")
    val promoCode: String = config.getString("promoCode", "")
    val isPromoCodeValid = config.getBoolean("isPromoCodeValid")
    val referralCode: String = config.getString("referralCode", "")
    val isColorEnabled = config.getBoolean("isColorEnabled")
    val scheduleRace = config.getBoolean("scheduleRace")
    val isServiceEnabled = config.getBoolean("isServiceEnabled")
    /**
     * Missing integers read as 0.
     */
    val driverCount = config.getInt("driverCount")
    val minVersionCode = config.getInt("minVersionCode")
    /**
     * Falls back to "off" when the config has no updateMode.
     */
    val updateMode: String = config.getString("updateMode", "off")

    /**
     * The values from here down feed MenuConfig.
     */
    val showHelp = config.getBoolean("showHelp")
    val hideContact = config.getBoolean("hideContact")
    val whatsappContact = config.getBoolean("whatsappContact")
    val facebookUrl: String? = config.getString("facebookUrl")
    val instagramUrl: String? = config.getString("instagramUrl")
    val showRetrospective = config.getBoolean("showRetrospective")
    val showScheduledRides = config.getBoolean("showScheduledRides")
    val showInvite = config.getBoolean("showInvite")
    val driversEnabled = config.getBoolean("driversEnabled")
    val driverSignupEnabled = config.getBoolean("driverSignupEnabled")
}
