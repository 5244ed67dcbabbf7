/*
 * Runs the main screen of the ride app. It checks the session and city before any ride action,
 * loads the menu and client data, shows online and simulated drivers near the map point, looks up
 * promotions and payment methods for the city, and turns coordinates into an address. Many public
 * methods start a coroutine through the inherited launch and send view updates through
 * CoroutineUtils.runOnMain. The mutable fields link these flows: shouldRefreshDrivers sets the
 * location, timer and forceSearchCity; searchCity fills cityId; the driver search sets
 * promotionsFetched; loadViewConfig sets lastCheckResult, which verifyRideStart reads.
 */
package com.galnodor.ui.main

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.galnodor.R
import com.galnodor.core.Analytics
import com.galnodor.core.AuthCleaner
import com.galnodor.core.GeocodingRepository
import com.galnodor.core.UserRepository
import com.galnodor.core.mvp.BasePresenter
import com.galnodor.data.RideStatus
import com.galnodor.data.SessionManager
import com.galnodor.models.CityRepository
import com.galnodor.models.ClientInfo
import com.galnodor.models.Driver
import com.galnodor.models.FavoriteDestiny
import com.galnodor.models.MenuConfig
import com.galnodor.models.OriginData
import com.galnodor.models.PaymentRepository
import com.galnodor.models.Promotion
import com.galnodor.services.connect.ApiClient
import com.galnodor.utils.CoroutineUtils
import com.galnodor.utils.MessageUtils
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseUser
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Presenter da tela principal.
 *
 * Responsável por:
 * - Gerenciar estado da corrida (verificar antes de iniciar)
 * - Buscar motoristas online
 * - Mostrar configurações da view (menu)
 * - Resolver endereço a partir de coordenadas (reverse geocoding)
 */
class MainPresenter(
    private val context: Context,
    private val view: MainView,
    private val sessionManager: SessionManager
) : BasePresenter() {

    /**
     * LOCATION_KEY names the entry that holds each driver's ParseGeoPoint in the
     * getDriversRealTime result. DEFAULT_CLIENT_ID is compared with the refreshed user's objectId
     * in checkDefaultLocation.
     */
    companion object {
        const val TAG = "MainPresenter"
        private const val LOCATION_KEY = "localizacao"
        private const val DEFAULT_CLIENT_ID = "CLIENTDEFAULT"
    }

    // Estado interno para controle de consultas de motoristas
    private var lastLocation: Location? = null
    /**
     * Time in epoch millis of the last accepted driver refresh, paired with lastLocation above.
     * shouldRefreshDrivers sets both together and passes this value to
     * CoroutineUtils.timeElapsed(45, ...).
     */
    private var lastLocationTime: Long = 0
    /**
     * Becomes true once searchDriversOnline passes its guards. While it is false,
     * shouldRefreshDrivers accepts any new location, even one at zero distance.
     */
    private var firstRequestDrivers = false
    /**
     * True after a driver search whose result had no list, or an empty list. While true,
     * searchPromotions returns early. A search that finds drivers sets it back to false.
     */
    private var promotionsFetched = false
    /**
     * Set by searchCity. An empty string means the lookup failed, and verifyRideStart then shows
     * the blocked dialog. Null means no lookup has run yet, and it passes that check, because
     * null?.isBlank() is not true.
     */
    private var cityId: String? = null
    /**
     * Set on the first location or after a jump of more than 25 km. It makes the next searchCity
     * skip its cache and call CityRepository.setForceUpdate(true). searchCity clears it before its
     * lookups.
     */
    private var forceSearchCity = false
    /**
     * Assigned a new instance on every hasAdminArea call. No other code here reads it.
     */
    private var geocoder: Geocoder? = null
    /**
     * Client verification flag copied from the user in loadViewConfig. It starts as false, so
     * pending cashback blocks ride start until a verified user has loaded. A null isVerified is
     * not equal to false, so it does not block.
     */
    private var lastCheckResult: Boolean? = false

    // ========== Verificação de início da corrida ==========

    /**
     * Verifica se pode iniciar a corrida.
     * Verifica a sessão e a cidade antes de executar o callback.
     */
    private fun verifyRideStart(onReady: () -> Unit) {
        Log.d(TAG, "rideStartVerification:")
        // Runs verifySession in a coroutine. onReady is posted to the main thread only on SUCCESS,
        // with a non-blank or null city and no blocking cashback state. Every failure path ends in
        // a view alert, and onReady is skipped.
        launch {
            try {
                when (verifySession()) {
                    BasePresenter.Result.SUCCESS -> {
                        // Se a cidade está vazia, exige seleção explícita da cidade primeiro
                        if (cityId?.isBlank() == true) {
                            CoroutineUtils.runOnMain { view.showBlockedDialog() }
                            return@launch
                        }
                        // Cashback pendente e cliente não verificado
                        if (sessionManager.settings.hasPendingCashback && lastCheckResult == false) {
                            CoroutineUtils.runOnMain {
                                view.showErrorWithCodes(R.string.service_name, R.string.error_check)
                            }
                            return@launch
                        }
                        CoroutineUtils.runOnMain { onReady() }
                    }
                    // An invalid token logs out of Parse, clears the session and marks it invalid.
                    // MenuConfig.forSession is read after clearSession, inside the main-thread
                    // post, so the menu is built from the cleared session.
                    BasePresenter.Result.INVALID_SESSION_TOKEN -> {
                        ParseUser.logOut()
                        sessionManager.clearSession()
                        sessionManager.setSessionInvalid(true)
                        CoroutineUtils.runOnMain {
                            view.showLogoutAlert()
                            view.setupClientInfo(
                                null,
                                MenuConfig.forSession(sessionManager)
                            )
                            view.onSessionInvalid()
                        }
                    }
                    BasePresenter.Result.INVALID_USER -> {
                        CoroutineUtils.runOnMain { view.showUserBlockedAlert() }
                    }
                    // GLOBAL_ERROR and IO_EXCEPTION become exceptions on purpose. The catch below
                    // then shows them the same try-again/network message as a real failure.
                    BasePresenter.Result.GLOBAL_ERROR -> {
                        throw Exception("GLOBAL_ERROR")
                    }
                    BasePresenter.Result.IO_EXCEPTION -> throw Exception("IO_EXCEPTION")
                }
            } catch (e: Exception) {
                Log.d(TAG, "rideStartVerification Exception:" + e.message)
                e.printStackTrace()
                CoroutineUtils.runOnMain {
                    view.showErrorWithCodes(R.string.try_again_later, R.string.network_error)
                }
            }
        }
    }

    // ========== Ações de destino ==========

    fun openOriginSearch() {
        Log.d(TAG, "openOriginSearch:")
        // All ride-start actions go through verifyRideStart, so the origin search opens only after
        // the session, city and cashback checks pass.
        verifyRideStart { showOriginSelection() }
    }

    fun openDestinySearch() {
        Log.d(TAG, "openDestinySearch:")
        verifyRideStart { showDestinySelection() }
    }

    /**
     * A fast race sends a destination with an empty address and no place id, name or description.
     * verifyRideStart then passes it to view.requestRide.
     */
    fun openFastRace() {
        Log.d(TAG, "openFastRace:")
        val destiny = OriginData().apply {
            address = ""
            placeId = null
            placeName = null
            description = null
        }
        verifyRideStart { sendFastRace(destiny) }
    }

    /**
     * Copies address, placeId and description from the favorite. placeName keeps whatever default
     * OriginData gives it.
     */
    fun openFavoriteDestiny(item: FavoriteDestiny) {
        Log.d(TAG, "openFavoriteDestiny:")
        val destiny = OriginData().apply {
            address = item.address
            placeId = item.placeId
            description = item.description
        }
        verifyRideStart { sendFavoriteDestiny(destiny) }
    }

    fun openDestinyLink() {
        // Not gated by verifyRideStart. A blank destinyUrl does nothing and shows no message.
        val url = sessionManager.settings.destinyUrl
        if (url.isNotBlank()) {
            view.openDriverStore(url)
        }
    }

    fun openQrCodeRide() {
        Log.d(TAG, "openQrCodeRide:")
        // The QR ride screen is gated by the same session and city checks as the other ride
        // actions.
        verifyRideStart { view.openQrCodeRide() }
    }

    /**
     * Verifica se deve mostrar seleção de origem/destino.
     */
    private fun showOriginSelection() {
        val settings = sessionManager.settings
        // A stored origin needs both type and id. They are joined as type_id, so type "city" and
        // id "a1" give "city_a1", and the stored address is sent with it. If either is null, the
        // mode string follows the autocomplete setting and no address is sent.
        if (settings.originId != null && settings.originType != null) {
            view.openSearchOrigin(
                settings.originType + "_" + settings.originId,
                settings.originAddress
            )
        } else {
            val value = if (settings.isAutocompleteEnabled) {
                "AUTOCOMPLETE_GOOGLE"
            } else {
                "SAMPLE_GOOGLE"
            }
            view.openSearchOrigin(value, null)
        }
    }

    private fun showDestinySelection() {
        val settings = sessionManager.settings
        // Same rule as showOriginSelection, but it opens the destination search screen.
        if (settings.originId != null && settings.originType != null) {
            view.openSearchDestinyActivity(
                settings.originType + "_" + settings.originId,
                settings.originAddress
            )
        } else {
            val value = if (settings.isAutocompleteEnabled) {
                "AUTOCOMPLETE_GOOGLE"
            } else {
                "SAMPLE_GOOGLE"
            }
            view.openSearchDestinyActivity(value, null)
        }
    }

    private fun sendFastRace(destiny: OriginData) {
        // The fast race and the favorite reach the view the same way. They differ only in how
        // their OriginData was built.
        view.requestRide(destiny)
    }

    private fun sendFavoriteDestiny(destiny: OriginData) {
        view.requestRide(destiny)
    }

    // ========== Configuração da view ==========

    /**
     * Carrega configuração inicial da view (menu e configurações da corrida).
     */
    fun loadViewConfig() {
        Log.d(TAG, "getViewConfig:")
        // For a logged-in user, the ride config shows first, then the user is refreshed for client
        // info and lastCheckResult. When logged out, it resets the menu and stops. A refresh with
        // no current user throws and shows the generic error.
        launch {
            try {
                // Mostra menu de acordo com autenticação
                if (ParseUser.getCurrentUser() != null) {
                    val settings = sessionManager.settings
                    CoroutineUtils.runOnMain {
                        view.setupConfigView(
                            settings.isRideFlagEnabled,
                            settings.toLabel,
                            settings.hasStops
                        )
                    }
                } else {
                    CoroutineUtils.runOnMain {
                        view.setupClientInfo(null, MenuConfig.forSession(sessionManager))
                    }
                    return@launch
                }

                val user = UserRepository.refresh().currentUser ?: throw Exception("user invalid!")

                CoroutineUtils.runOnMain {
                    // Set inside the main-thread post, so until the post runs, verifyRideStart
                    // still sees the previous value.
                    lastCheckResult = user.isVerified
                    view.setupClientInfo(
                        ClientInfo(
                            user.name,
                            user.phone,
                            user.photo?.url,
                            user.rating,
                            user.parseObject?.objectId
                        ),
                        MenuConfig.forSession(sessionManager)
                    )
                }
            } catch (e: Exception) {
                Log.d(TAG, "getViewConfig: Error:" + e.message)
                e.printStackTrace()
                CoroutineUtils.runOnMain { view.showErrorMessage() }
            }
        }
    }

    /**
     * Processa logout do usuário.
     */
    fun logout() {
        Log.d(TAG, "logout")
        // The session token is read and passed to AuthCleaner before clearSession runs, and the
        // session is marked invalid only after the clear. If any step throws, the generic error
        // shows, even if the Parse logout has already happened.
        launch {
            try {
                ParseUser.logOut()
                AuthCleaner.clear(sessionManager.token)
                sessionManager.clearSession()
                sessionManager.setSessionInvalid(true)
                CoroutineUtils.runOnMain {
                    view.showLogoutAlert()
                    view.setupClientInfo(null, MenuConfig.forSession(sessionManager))
                    view.onLogout()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                CoroutineUtils.runOnMain { view.showErrorMessage() }
            }
        }
    }

    // ========== Lifecycle ==========

    override fun onScreenVisible(visible: Boolean, forced: Boolean) {
        super.onScreenVisible(visible, forced)
        // Uses a new main-dispatcher scope rather than the presenter's launch. This coroutine is
        // therefore not tied to the presenter's own scope.
        CoroutineScope(Dispatchers.Main).launch {
            view.showNetworkStatus(visible)
        }
    }

    override fun onAirplaneModeChanged(enabled: Boolean) {
        Log.d(TAG, "onAirplaneModeChanged: ")
        view.setAirplaneMode(enabled)
    }

    override fun onLocationModeChanged(enabled: Boolean, forced: Boolean) {
        super.onLocationModeChanged(enabled, forced)
        Log.d(TAG, "onLocationModeChanged: ")
        // The view reads the mode itself: it asks to turn location on while it is off and closes
        // that prompt once it is on.
        view.checkLocationSettings()
    }

    /**
     * Estado da corrida para decisão de fluxo.
     */
    fun checkState() {
        Log.d(TAG, "checkState:")
        // Order decides priority: an in-progress ride, then a finished one (both open the ride
        // screen), then last-ride details, then recovery or the normal screen.
        if (sessionManager.hasActiveRide()
            && sessionManager.rideStatus.equals(RideStatus.IN_PROGRESS, ignoreCase = true)
        ) {
            view.openRideInProgress()
        } else if (sessionManager.isRideFinished) {
            view.openRideInProgress()
        } else if (!sessionManager.isRideClosed && sessionManager.hasLastRide()) {
            // A non-empty stored last ride id opens the Pix screen. A null or empty one clears the
            // ride status and takes the same pending-ride or config path as the final branch.
            val lastRideId: String? = sessionManager.lastRideId
            if (lastRideId != null && lastRideId.isNotEmpty()) {
                view.showPixActivity(lastRideId)
            } else {
                sessionManager.clearRideStatus()
                if (sessionManager.hasPendingRide()) {
                    view.openRideRequest()
                } else {
                    loadViewConfig()
                }
            }
        } else {
            // Fallback when no ride needs handling: the stale status is cleared. A pending ride
            // reopens the request screen, and otherwise the normal screen config loads.
            sessionManager.clearRideStatus()
            if (sessionManager.hasPendingRide()) {
                view.openRideRequest()
            } else {
                loadViewConfig()
            }
        }
    }

    /**
     * Verifica se já teve cashback; se sim, zera na sessão e informa a view.
     */
    fun checkCashbackLastRide() {
        Log.d(TAG, "checkCashbackLastRide")
        // Shows the cashback once per ride. The ride id is stored in lastRideCashbackChecked and
        // the amount is cleared, so a second call for the same ride does nothing. For example,
        // cashback 5 on ride R shows 5.0 and records R.
        val cashbackLastRide = sessionManager.lastRideCashback
        if (cashbackLastRide != null && sessionManager.lastRideId != sessionManager.lastRideCashbackChecked) {
            view.showFareAmount(cashbackLastRide.toDouble())
            sessionManager.lastRideCashbackChecked = sessionManager.lastRideId
            sessionManager.setLastRideCashback(null)
        }
    }

    /**
     * Avisa a view quando o cliente carregado não é o cliente padrão.
     */
    fun checkDefaultLocation() {
        // The banner shows for any user whose objectId is not the default client. That includes a
        // refresh with no user, because the null objectId does not equal the constant. Errors are
        // only printed.
        launch {
            try {
                val user = UserRepository.refresh().currentUser
                if (user?.objectId == DEFAULT_CLIENT_ID) return@launch
                CoroutineUtils.runOnMain { view.showMockLocationBanner() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Abre o contato pelo telefone das configurações (WhatsApp ou discador), ou uma mensagem se
     * estiver vazio.
     */
    fun contactByPhone() {
        // The contact number is read from settings.promoCode, and isPromoCodeValid chooses
        // WhatsApp over the dialer. A blank value shows the empty-data toast instead.
        val settings = sessionManager.settings
        val phone = settings.promoCode
        if (phone.isNotBlank()) {
            if (settings.isPromoCodeValid) {
                view.openWhatsapp(phone)
            } else {
                view.dialNumber(phone)
            }
        } else {
            view.showToast(R.string.empty_data)
        }
    }

    /**
     * Abre o e-mail de suporte das configurações, ou uma mensagem se estiver vazio.
     */
    fun contactByEmail() {
        // The support address is read from settings.referralCode.
        val email = sessionManager.settings.referralCode
        if (email.isNotBlank()) {
            view.sendEmailAction(email)
        } else {
            view.showToast(R.string.empty_data)
        }
    }

    /**
     * One map pin: its position, an optional icon name, a vehicle type and a color. Builders leave
     * the color null when settings.isColorEnabled is off.
     */
    data class DriverMarker(
        val location: LatLng,
        val mapIcon: String?,
        val vehicleType: Driver.VehicleType?,
        val color: String? = null
    )

    /**
     * Allows one automatic retry of searchDriversOnline after an empty list or a ParseException.
     * It is cleared on first use, and nothing in this class sets it back to true.
     */
    private var retryDriverSearch = true

    /**
     * Busca motoristas online na localização fornecida.
     */
    fun searchDriversOnline(actualLocation: LatLng) {
        Log.d(TAG, "searchDriversOnline:")
        // shouldRefreshDrivers also records the location and timer when it accepts a call. An
        // accepted location is therefore stored even if the zero-coordinate check below returns
        // next.
        if (!shouldRefreshDrivers(actualLocation)) return
        // Sem coordenadas válidas ainda, evita consulta desnecessária
        if (actualLocation.latitude == 0.0 || actualLocation.longitude == 0.0) return
        // From now on, shouldRefreshDrivers needs a move of more than 5 km or its time check to
        // accept a call.
        firstRequestDrivers = true
        Log.d(TAG, "Search... actualLocation:$actualLocation")
        launch {
            try {
                val settings = sessionManager.settings
                val showColor = settings.isColorEnabled

                // The city lookup runs before the driver call whenever a first location or a jump
                // of more than 25 km has set the flag.
                if (forceSearchCity) {
                    searchCity(actualLocation.latitude, actualLocation.longitude)
                }

                val params = mapOf(
                    "latitude" to actualLocation.latitude,
                    "longitude" to actualLocation.longitude,
                    "schedule_race" to settings.scheduleRace,
                    "centralID" to "YOUR_CENTRAL_ID"
                )

                // The cloud result is read as a map with optional time, hasDriversFree, list and
                // services entries. A null result ends the search.
                val result: HashMap<String, Any>? =
                    ParseCloud.callFunction("getDriversRealTime", params)

                val markers = ArrayList<DriverMarker>()

                // Motoristas simulados: adiciona marcadores em posições aleatórias próximas
                if (settings.isServiceEnabled) {
                    // Adds driverCount simulated pins, each with the icon and color of a randomly
                    // chosen available driver. With no drivers fetched, the icon and color are
                    // null and the vehicle code falls back to 4.
                    val allDrivers = Driver.fetchAvailable()
                    val driverCount = settings.driverCount
                    for (i in 0 until driverCount) {
                        val randomDriver = if (allDrivers.isNotEmpty()) allDrivers.random() else null
                        val mapIcon = randomDriver?.mapIcon
                        val color = randomDriver?.color
                        val type = if (randomDriver != null) MessageUtils.vehicleCode(randomDriver) else 4
                        // Code 1 maps to Bicycle, 7 to Motorcycle, and any other code, including
                        // the fallback, to Car.
                        val vehicleType = when (type) {
                            1 -> Driver.vehicleTypeOf(Driver.VehicleType.Bicycle.value)
                            7 -> Driver.vehicleTypeOf(Driver.VehicleType.Motorcycle.value)
                            else -> Driver.vehicleTypeOf(Driver.VehicleType.Car.value) // padrão: Car
                        }
                        // A marker is added only when a trial point with an admin area was found,
                        // and it is placed at that point.
                        val nearbyLocation = randomizeNearbyLocation(actualLocation)
                        // Each pass makes one blocking Geocoder lookup through hasAdminArea, so
                        // the loop makes driverCount lookups. The equality check drops draws where
                        // randomizeNearbyLocation handed back the center.
                        if (nearbyLocation != actualLocation) {
                            markers.add(
                                DriverMarker(
                                    location = nearbyLocation,
                                    mapIcon = mapIcon,
                                    vehicleType = vehicleType,
                                    color = if (showColor) color else null
                                )
                            )
                        }
                    }
                }

                // A null cloud result returns before showDrivers, so the simulated pins built
                // above are not shown.
                if (result == null) return@launch

                // Both values are read through toString, so any stored type works. hasDriversFree
                // is true only for the text "true" in any letter case.
                val driversTime = if (result.containsKey("time")) result["time"].toString() else null
                val hasDriversFree = if (result.containsKey("hasDriversFree")) {
                    result["hasDriversFree"].toString().toBoolean()
                } else {
                    false
                }

                @Suppress("UNCHECKED_CAST")
                val list = result["list"] as List<HashMap<String, Any>>?

                @Suppress("UNCHECKED_CAST")
                val services = result["services"] as List<HashMap<String, Any>>?

                if (list == null) {
                    // A result without a list blocks searchPromotions until a later search finds
                    // drivers. No real pins are added, but the simulated ones are still shown.
                    promotionsFetched = true
                } else if (list.isNotEmpty() && (list.isNotEmpty() || hasDriversFree)) {
                    // Real driver pins are added only while the ride flag is off. Either way, a
                    // non-empty list counts as found for promotions.
                    if (!settings.isRideFlagEnabled) {
                        for (item in list) {
                            // Entries without a location are skipped. The value is cast directly
                            // to ParseGeoPoint.
                            val location = item[LOCATION_KEY] ?: continue
                            val point = location as ParseGeoPoint

                            var icon: String? = null
                            var vehicleName: String? = null
                            var color: String? = null
                            if (!services.isNullOrEmpty()
                                && item["idService"] != null && item["idService"] != ""
                            ) {
                                // Matches the driver's idService with a service id. Blank mapIcon
                                // or vehicleType become null. The color comes from the nested
                                // configIcon map when it has a color key.
                                val match = services.find { it["id"] == item["idService"] }
                                if (match != null) {
                                    icon = match["mapIcon"]?.toString()?.takeIf { it.isNotBlank() }
                                    vehicleName = match["vehicleType"]?.toString()?.takeIf { it.isNotBlank() }
                                    color = if (match.containsKey("configIcon")) {
                                        val config = match["configIcon"] as HashMap<*, *>
                                        if (config.containsKey("color")) config["color"].toString() else null
                                    } else null
                                }
                            }

                            markers.add(
                                DriverMarker(
                                    location = LatLng(point.latitude, point.longitude),
                                    mapIcon = icon,
                                    vehicleType = Driver.vehicleTypeOf(vehicleName),
                                    color = if (showColor) color else null
                                )
                            )
                        }
                    }
                    promotionsFetched = false
                } else {
                    // Empty list: retries once with the same location. That call goes back through
                    // shouldRefreshDrivers, where the distance is now zero, so it proceeds only if
                    // the time check passes.
                    if (retryDriverSearch) {
                        retryDriverSearch = false
                        searchDriversOnline(actualLocation)
                    }
                    promotionsFetched = true
                }

                // Stored after every non-null result, even when time is missing and the value is
                // null.
                sessionManager.setDriversTime(driversTime)

                CoroutineUtils.runOnMain {
                    view.showDrivers(markers)
                }
            } catch (e: ParseException) {
                e.printStackTrace()
                // Only a ParseException is retried here, once, the same way as an empty list.
                // Other exceptions from this coroutine are not caught in this method.
                if (retryDriverSearch) {
                    retryDriverSearch = false
                    searchDriversOnline(actualLocation)
                }
            }
        }
    }

    /**
     * Verifica se a última localização já mostrou os motoristas online.
     */
    private fun shouldRefreshDrivers(latLng: LatLng): Boolean {
        Log.d(TAG, "checkLastLocationShowedDrivers:")
        // Distance is converted from meters to km. For example, a point 6 km from the last one
        // gives 6.0 > 5.0, so it refreshes. A point 30 km away also sets forceSearchCity. A 2 km
        // move refreshes only before the first request or when the 45 time check is true. Refusing
        // leaves the stored location and timer unchanged.
        val currentLocation = Location("").apply {
            latitude = latLng.latitude
            longitude = latLng.longitude
        }
        val last = lastLocation
        if (last != null) {
            val distance = last.distanceTo(currentLocation) / 1000
            val time = CoroutineUtils.timeElapsed(45, lastLocationTime)
            Log.d(
                TAG,
                "Distance:$distance firstRequestDrivers:$firstRequestDrivers time:$time"
            )
            if (distance > 25) {
                forceSearchCity = true
            }
            if (distance > 5.0 || !firstRequestDrivers || time) {
                lastLocationTime = System.currentTimeMillis()
                lastLocation = currentLocation
                return true
            }
        } else {
            Log.d(TAG, "lastLocationDriverShowed:null")
            lastLocation = currentLocation
            forceSearchCity = true
            lastLocationTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    /**
     * Busca promoções disponíveis para o ponto.
     */
    fun searchPromotions(lat: Double, lng: Double) {
        Log.d(TAG, "searchPromotions:")
        launch {
            try {
                // Skips when logged out, or when the last driver search found no usable list.
                if (ParseUser.getCurrentUser() == null || promotionsFetched) return@launch

                // searchCity may reuse the cached cityId. A null or blank result ends the
                // promotion search.
                searchCity(lat, lng)
                val cityId = cityId ?: return@launch
                if (cityId.isBlank()) return@launch

                val user = UserRepository.refresh().currentUser ?: return@launch
                val promotions = Promotion.fetchFor(user.objectId, lat, lng, cityId)
                var promoData = ""

                // Carrega formas de pagamento específicas da cidade
                loadPaymentMethods(this@MainPresenter.cityId, user.parseObject?.objectId)
                Log.d(TAG, "searchPromotions result:$promotions")

                if (!promotions.isNullOrEmpty()) {
                    if (sessionManager.promoCode?.isNotBlank() == true) {
                        sessionManager.setPromoCode(sessionManager.promoCode)
                    }

                    // Only the first promotion is used. If it has promo data, the address values
                    // become newline-joined text, so entries "A" and "B" give "A\nB", and entries
                    // without an address are skipped. Otherwise its objectId is stored as the
                    // promotion id and the text stays empty.
                    if (promotions[0].hasPromoData() && promotions[0].promoData.length() > 0) {
                        // Junta os endereços da promoção, um por linha
                        val data = ArrayList<String>()
                        val dataPromo = promotions[0].promoData
                        for (index in 0 until dataPromo.length()) {
                            val objectData = dataPromo.getJSONObject(index)
                            if (objectData.has("address")) {
                                data.add(objectData.getString("address"))
                            }
                        }
                        promoData = data.joinToString("\n")
                    } else {
                        // Guarda o ID da promoção na sessão
                        sessionManager.setPromotionId(promotions[0].objectId)
                    }

                    CoroutineUtils.runOnMain {
                        view.showPromotion(promotions[0], promoData)
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "searchPromotions: fail error:" + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * Aleatoriza localização próxima para exibição de motorista fake.
     * Retorna a localização original se o ponto sorteado não tiver área administrativa.
     */
    private fun randomizeNearbyLocation(center: LatLng): LatLng {
        // nextInt(1, 6) excludes 6, so the radius cap is 1 to 5 km. The sqrt of a uniform value
        // spreads points evenly over the disc instead of bunching them at the center. Example: cap
        // 4 and random 0.25 give a radius of 2 km. At angle 0 that is 2/111.32 ≈ 0.018 degrees
        // north.
        val maxDistanceKm = Random.nextInt(1, 6) // 1 a 5 km
        val kmPerDegree = 111.32
        val radius = maxDistanceKm * sqrt(Random.nextDouble())
        val angle = Random.nextDouble() * 2 * Math.PI
        val latOffset = radius / kmPerDegree * cos(angle)
        // A degree of longitude shrinks by cos(latitude), so the east-west offset is divided by
        // that factor to keep the distance in km.
        val lonOffset = radius / (kmPerDegree * cos(Math.toRadians(center.latitude))) * sin(angle)
        val newLat = center.latitude + latOffset
        val newLon = center.longitude + lonOffset
        val newLocation = LatLng(newLat, newLon)
        if (!hasAdminArea(newLocation)) {
            return center
        }
        return newLocation
    }

    /**
     * Verifica se há área administrativa válida em uma coordenada.
     */
    private fun hasAdminArea(latLng: LatLng): Boolean {
        // Builds a new Geocoder on every call and does blocking I/O. A failed lookup, or a point
        // out of range, is caught. A null or empty result, or a null or empty adminArea, gives
        // false.
        try {
            geocoder = Geocoder(context, Locale.getDefault())
            val addresses: List<Address> =
                geocoder!!.getFromLocation(latLng.latitude, latLng.longitude, 1) ?: return false
            if (addresses.isNotEmpty()) {
                val adminArea = addresses[0].adminArea
                return adminArea != null && adminArea.isNotEmpty()
            }
        } catch (e: Exception) {
            Log.e("Geocoding", "Erro durante geocodificação reversa: " + e.message)
        }
        return false
    }

    /**
     * Busca ou identifica a cidade pela latitude/longitude.
     */
    private suspend fun searchCity(lat: Double, lng: Double) {
        Log.d(TAG, "searchCity:")
        // Cache: returns at once when a non-blank city is known and no forced search is pending. A
        // null or empty city always triggers a new lookup.
        if (cityId?.isNotBlank() == true && !forceSearchCity) return

        Log.d(TAG, "searchCity: force:$forceSearchCity")
        if (forceSearchCity) {
            CityRepository.setForceUpdate(true)
        }
        // Cleared before the lookups, so an exception below leaves no forced search pending.
        forceSearchCity = false

        val user = UserRepository.refresh().currentUser
        // With a user, it tries the user's city plus this point first, then the point alone. If
        // both give null, or there is no user, the point lookup runs again. An empty string is the
        // last fallback and marks failure. The result is saved to the session either way.
        cityId = (if (user != null) {
            user.cityObject?.objectId?.let { CityRepository.findCityId(it, lat, lng) }
                ?: CityRepository.findCityIdAt(lat, lng)
        } else {
            null
        }) ?: CityRepository.findCityIdAt(lat, lng) ?: ""
        sessionManager.setCityId(cityId)
        Log.d(TAG, "searchCity: result:" + (cityId ?: ""))
    }

    /**
     * Carrega formas de pagamento disponíveis. Usa configurações específicas da cidade,
     * com fallback para padrão. Persiste na sessão.
     */
    private suspend fun loadPaymentMethods(cityId: String?, userObjectId: String?) {
        try {
            // A null city, or a city with no method id list, falls back to the default methods.
            // The stored method, the fetched list and the user id go to selectPaymentMethod, whose
            // result is saved. Errors are only printed, so the promotion flow continues.
            val cityPaymentMethodIds = cityId?.let { CityRepository.getCityPaymentMethodIds(it) }

            // Tenta configurações específicas da cidade; fallback para padrão
            val paymentMethods = if (cityPaymentMethodIds != null) {
                PaymentRepository.fetchForCity(cityPaymentMethodIds)
            } else {
                PaymentRepository.fetchDefault()
            }

            val defaultPayment = sessionManager.paymentMethod
            val methods = PaymentRepository.selectPaymentMethod(
                defaultPayment, paymentMethods, userObjectId
            )
            sessionManager.savePaymentMethods(methods)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ========== Resolução de endereço ==========

    /**
     * Resolve endereço a partir de coordenadas (reverse geocoding).
     */
    fun resolveAddress(
        lat: Double,
        lng: Double,
        token: String,
        forceCitySearch: Boolean = false,
        onSuccess: ((Double, Double, Address) -> Unit)? = null,
        onFailure: (() -> Unit)? = null
    ) {
        launch {
            Log.d(TAG, "setOriginAddress:")
            Analytics.logEvent("search_origin_main")

            // The shared geocoding tracker is tried first. Its result is used only if it has a
            // thoroughfare or a first address line, and the label prefers the thoroughfare.
            val completeAddress = GeocodingRepository.tracker.reverseGeocode(lat, lng)

            // The forced city search runs before any callback, so cityId and the session city are
            // updated before onSuccess or the view runs.
            if (forceCitySearch) {
                forceSearchCity = true
                searchCity(lat, lng)
            }

            if (completeAddress != null
                && (completeAddress.thoroughfare != null
                        || completeAddress.getAddressLine(0) != null)
            ) {
                val label = completeAddress.thoroughfare
                    ?: completeAddress.getAddressLine(0)
                CoroutineUtils.runOnMain {
                    // A given onSuccess replaces the view update, and the label is not passed to
                    // it.
                    if (onSuccess != null) {
                        onSuccess(lat, lng, completeAddress)
                    } else {
                        view.showOriginAddress(lat, lng, label, completeAddress)
                    }
                }
                return@launch
            }

            try {
                Analytics.logEvent("search_origin_main_location_iq")
                // Fallback: a synchronous reverse lookup through ApiClient with the caller's
                // token.
                val response = ApiClient.service(token)
                    .reverse(lat, lng)
                    .execute()

                if (response.isSuccessful && response.body() != null) {
                    var label: String? = null
                    val body = response.body()!!
                    val address2 = Address(Locale.getDefault())
                    if (body.displayName != null) {
                        // The label is the first comma-separated part of displayName, so "Rua A,
                        // Centro" gives "Rua A". Without displayName, the Address stays empty and
                        // the label null, but it is still reported as success.
                        val split = body.displayName.split(",")
                        label = split[0]
                        address2.adminArea = body.address?.state
                        if (body.address != null) {
                            address2.thoroughfare = label
                            address2.adminArea = body.address.state
                            address2.subAdminArea = body.address.county
                            address2.subLocality = body.address.suburb
                            address2.subThoroughfare = body.address.houseNumber
                            address2.postalCode = body.address.postcode
                        }
                    }

                    CoroutineUtils.runOnMain {
                        if (onSuccess != null) {
                            onSuccess(lat, lng, address2)
                        } else {
                            view.showOriginAddress(lat, lng, label, address2)
                        }
                    }
                    return@launch
                }

                // An unsuccessful response or empty body logs the status code and message, then
                // calls onFailure, or shows the origin error toast when there is none.
                Analytics.logEvent("search_origin_main_location_iq_fail")
                Analytics.recordException(
                    Exception(
                        "code:" + response.code() + " message:" + response.message()
                    )
                )
                CoroutineUtils.runOnMain {
                    if (onFailure != null) {
                        onFailure()
                    } else {
                        view.showToast(R.string.origin_error)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Analytics.logEvent("search_origin_main_location_iq_error")
                Analytics.recordException(e)
                CoroutineUtils.runOnMain {
                    if (onFailure != null) {
                        onFailure()
                    } else {
                        view.showToast(R.string.origin_error)
                    }
                }
            }
        }
    }

    /**
     * Verifica se usuário está logado e mostra prompt de cashback se aplicável.
     */
    fun checkLoginStatus() {
        launch {
            try {
                // The cashback prompt requires both a logged-in user and cashback enabled.
                // Anything else shares the invite text.
                if (ParseUser.getCurrentUser() != null && sessionManager.settings.isCashbackEnabled) {
                    view.shareApp()
                } else {
                    view.shareAppText()
                }
            } catch (e: Exception) {
                CoroutineUtils.runOnMain {
                    view.showToast(R.string.empty_data)
                }
            }
        }
    }

    /**
     * Verifica se o app precisa de atualização forçada.
     */
    fun checkForceUpdate(packageName: String, versionCode: Int) {
        // Shows the reminder when the installed versionCode is below minVersionCode and updateMode
        // is anything but "off" in any letter case. For example, 40 < 42 with any other mode shows
        // it, and 42 or higher never does.
        val settings = sessionManager.settings
        val minVersionCode = settings.minVersionCode
        val updateMode = settings.updateMode
        if (versionCode < minVersionCode && !updateMode.equals("off", ignoreCase = true)) {
            view.showUpdateReminder(packageName, updateMode)
        }
    }
}
