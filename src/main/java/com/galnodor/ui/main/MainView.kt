/*
 * Lists the calls through which the main screen's presenter drives its view. They cover session
 * and blocking states, network and location checks, the drivers and origin shown on the map, moves
 * to other screens, dialogs and alerts, and contact actions such as e-mail, WhatsApp and dialing.
 */
package com.galnodor.ui.main

import android.location.Address
import com.galnodor.models.ClientInfo
import com.galnodor.models.MenuConfig
import com.galnodor.models.OriginData
import com.galnodor.models.Promotion

/**
 * What MainPresenter asks of the main screen. MainActivity implements it.
 */
interface MainView {
    fun onLogout()
    fun showBlockedDialog()
    fun checkLocationSettings()
    /**
     * clientInfo may be null; menuConfig is always passed.
     */
    fun setupClientInfo(clientInfo: ClientInfo?, menuConfig: MenuConfig)
    fun showNetworkStatus(isConnected: Boolean)
    fun showUpdateReminder(appPackageName: String, updateMode: String)
    fun showDrivers(drivers: ArrayList<MainPresenter.DriverMarker>?)
    fun openRideInProgress()
    fun openSearchOrigin(searchType: String, text: String?)
    fun openSearchDestinyActivity(searchType: String, text: String?)
    fun shareAppText()
    fun sendEmailAction(email: String)
    fun shareApp()
    fun onSessionInvalid()
    fun openWhatsapp(phoneNumber: String)
    fun dialNumber(number: String)
    fun showErrorWithCodes(titleRes: Int, messageRes: Int)
    fun showLogoutAlert()
    fun showErrorMessage()
    fun showPixActivity(lastRideId: String)
    fun requestRide(destiny: OriginData?)
    /**
     * PromotionDialogBuilder.promotion takes the same pair and leaves out the address line when
     * the string is empty.
     */
    fun showPromotion(promotion: Promotion, destinationAddress: String)
    fun setupConfigView(locationDrivers: Boolean, showFareEstimative: Boolean, showRotatingAds: Boolean)
    fun setAirplaneMode(show: Boolean)
    fun openQrCodeRide()
    /**
     * The coordinates may be null even though an Address is always given.
     */
    fun showOriginAddress(lat: Double?, lng: Double?, thoroughfare: String?, address: Address)
    fun showUserBlockedAlert()
    fun showSignOutAlert()
    fun openDriverStore(url: String)
    fun openRideRequest()
    fun showMockLocationBanner()
    fun showToast(resId: Int)
    fun showFareAmount(amount: Double)
}
