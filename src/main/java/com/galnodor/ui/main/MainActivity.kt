/*
 * Runs the home map screen: a map with the pickup origin and nearby drivers, a bottom sheet, a
 * side drawer and the dialogs around them, acting as the MainView that MainPresenter drives.
 * Location fixes, map clicks and search results come in here and go to presenter.resolveAddress;
 * showOriginAddress then stores the originLatLng and originAddress pair, moves the origin marker
 * and asks for drivers nearby. Destination search and ride requests go ahead at once only when
 * both origin fields are set, and otherwise resolve an address first and continue from a callback.
 * The activity holds each dialog in a field so it can avoid duplicates and dismiss them all in
 * onDestroy. A Timer polls for drivers every 45 seconds between setupClientInfo and onPause or
 * onDestroy, and local broadcasts trigger version checks, notification dialogs and the jump to a
 * ride in progress.
 */
package com.galnodor.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.galnodor.R
import com.galnodor.core.Analytics
import com.galnodor.core.EventBus
import com.galnodor.core.GeocodingRepository
import com.galnodor.core.GeocodingRepository.LocationCallbacks
import com.galnodor.core.PermissionHelper
import com.galnodor.core.RideStateManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.databinding.ActivityMainBinding
import com.galnodor.databinding.DrawerContentBinding
import com.galnodor.models.ClientInfo
import com.galnodor.models.FavoriteDestiny
import com.galnodor.models.MenuConfig
import com.galnodor.models.NotificationData
import com.galnodor.models.OriginData
import com.galnodor.models.Promotion
import com.galnodor.models.toOriginData
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.base.BaseActivity
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.coupons.CouponsDescriptionActivity
import com.galnodor.ui.drivers.DriverActivity
import com.galnodor.ui.historic.RideHistoryActivity
import com.galnodor.ui.home.HomeFragment.HomeFragmentListener
import com.galnodor.ui.notification.NotificationActivity
import com.galnodor.ui.notification.NotificationsActivity
import com.galnodor.ui.permissions.PermissionActivity
import com.galnodor.ui.pix.PixActivity
import com.galnodor.ui.qrcoderide.QrCodeRideActivity
import com.galnodor.ui.retrospective.RetrospectiveActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmActivity
import com.galnodor.ui.riderequest.ConfirmRideNavigator
import com.galnodor.ui.schedule.RideScheduleActivity
import com.galnodor.ui.search.SearchActivity
import com.galnodor.ui.settings.SettingsActivity
import com.galnodor.ui.share.ShareActivity
import com.galnodor.ui.wallet.WalletActivity
import com.galnodor.utils.AppInfo
import com.galnodor.utils.CameraIdleListener
import com.galnodor.utils.IntentKeys
import com.galnodor.utils.LambdaTimerTask
import com.galnodor.utils.MarkerBuilder
import com.galnodor.utils.MarkerFactory
import com.galnodor.utils.ScreenUtils
import com.galnodor.utils.WhatsAppHelper
import com.galnodor.utils.delayedVisible
import com.galnodor.utils.dialogs.ChoiceDialogBuilder
import com.galnodor.utils.dialogs.ConfirmDialogBuilder
import com.galnodor.utils.dialogs.FareDialogBuilder
import com.galnodor.utils.dialogs.ProgressDialogBuilder
import com.galnodor.utils.dialogs.PromotionDialogBuilder
import com.galnodor.utils.dp
import com.galnodor.utils.invisible
import com.galnodor.utils.openEmailApp
import com.galnodor.utils.runWithContext
import com.galnodor.utils.toCurrency
import com.galnodor.utils.visible
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each interface is wired up here: the map listeners in onMapReady, MainView by the presenter
 * built with this, and LocationCallbacks by passing this to GeocodingRepository start and stop
 * calls.
 */
class MainActivity : BaseActivity(), MainView, OnMapReadyCallback,
    HomeFragmentListener, LocationCallbacks,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMarkerClickListener {

    /**
     * Set in onCreate before anything reads it; the binding gives typed access to the main layout
     * and, through navDrawer, to the drawer views.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Built in onCreate, registered on EventBus there and unregistered in onDestroy; the broadcast
     * receiver reaches it through checkAppVersion, so it must exist before the receiver is
     * registered.
     */
    private lateinit var presenter: MainPresenter
    /**
     * Stays null until onMapReady, so every map call in this class goes through ?. and does
     * nothing before the map exists.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Holds the one origin marker; each place that adds a new origin marker removes this one
     * first, so the map never shows two origins.
     */
    private var originMarker: Marker? = null

    /**
     * Together with originAddress this is the current pickup point; openDestinySearch and
     * startRideRequest need both, and both survive recreation through onSaveInstanceState.
     */
    private var originLatLng: LatLng? = null
    private var originAddress: Address? = null
    private var driversTask: TimerTask? = null
    private var driversTimer: Timer? = null
    /**
     * While true, onLocationUpdated leaves originLatLng alone, so a picked origin is not
     * overwritten by the next GPS fix; focusMyLocation and a cancelled origin search set it back
     * to false.
     */
    private var originFromSearch = false
    private var clientId: String? = null
    /**
     * Rebuilt from scratch on each showDrivers call, so it holds only the markers from the latest
     * driver list.
     */
    private var driverMarkers: ArrayList<Marker>? = null
    /**
     * Set by showPromotionDialog for non-global promotions, passed on to destination search and
     * ride requests, and blocks further promotion lookups in onCameraIdle while set.
     */
    private var promotionObjectId: String? = null

    /**
     * Copied from setupConfigView; while true showDrivers draws nothing and leaves any existing
     * driver markers as they are.
     */
    private var driversHidden = false
    private var cameraMovedByUser = false
    /**
     * These two guards stop a second search screen from opening while one is on its way; onResume,
     * onLogout and showErrorWithCodes reset them so the user can try again.
     */
    private var destinySearchOpened = false
    private var originSearchOpened = false
    private var menuOpen = false
    private var promotionsCheckPending = true

    /**
     * Other components register here through addCameraIdleListener; they are called only after
     * camera moves the user started by gesture.
     */
    private val cameraIdleListeners = ArrayList<CameraIdleListener>()

    /**
     * Built at field initialization with this activity, before onCreate runs.
     */
    private val permissionHelper: PermissionHelper = PermissionHelper(this)
    /**
     * Shared by the notification, session-invalid, user-blocked and error dialogs, so opening one
     * of these dismisses whichever is showing.
     */
    private var mainDialog: AlertDialog? = null
    /**
     * The remaining dialog fields let each show method skip a duplicate while one is already
     * showing, and let onDestroy dismiss whatever is still open.
     */
    private var loadingDialog: AlertDialog? = null
    private var promotionDialog: AlertDialog? = null
    private var blockDialog: AlertDialog? = null
    private var fareDialog: AlertDialog? = null
    private var signOutDialog: AlertDialog? = null
    private var reminderDialog: AlertDialog? = null

    /**
     * Registered in onCreate for exactly the three actions below and unregistered in onDestroy; an
     * intent with any other action is ignored.
     */
    private val notificationReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive: ")

            // Runs the same version check as onResume, so a broadcast can trigger it while the
            // screen stays open.
            if (intent.action == IntentKeys.CHECK_APP_VERSION) {
                checkAppVersion()

            } else if (intent.action == ACTION_NEW_NOTIFICATION) {

                // Reads the "notification" extra as NotificationData; when it is missing or of
                // another type the result is null and the let block is skipped.
                val notification = IntentCompat.getParcelableExtra(
                    intent, "notification",
                    NotificationData::class.java
                )

                notification?.let {

                    // Both title and message must be non-empty; a notification with either one
                    // empty shows no dialog.
                    if (it.title.isNotEmpty() && it.message.isNotEmpty()) {
                        runWithContext { ctx -> showNotificationDialog(it, ctx) }
                    }

                }

            } else if (intent.action == IntentKeys.RIDE_IN_PROGRESS &&
                app.sessionManager.hasRideInProgress()) {

                // This branch is taken only when the session manager reports a ride in progress;
                // otherwise the broadcast is dropped. CLEAR_TOP removes activities above an
                // existing ride screen in the task.
                val screen = Intent(this@MainActivity, TrafficCorrida::class.java).apply {
                    putExtra(IntentKeys.FROM_NOTIFICATION, true)
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }

                startActivity(screen)
                // Finishing removes this screen from the back stack, so leaving the ride screen
                // does not return to the map.
                finish()
            }
        }
    }

    companion object {

        const val TAG = "MainActivity"
        const val ACTION_NEW_NOTIFICATION = "NEW_NOTIFICATION"

        /**
         * Passed both to startActivityForResult and into SearchActivity.newIntent;
         * onActivityResult matches on it to find origin search results.
         */
        private const val REQUEST_SEARCH_ORIGIN = 187

        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                // NEW_TASK lets callers without an activity context start it; CLEAR_TOP removes
                // activities above an existing instance in the task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate:")
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        // Setup Map
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map is created asynchronously, so onMapReady may run before or after onResume; both
        // methods handle the location layer for that reason.
        mapFragment.getMapAsync(this)

        // Setup BottomSheet
        val bottomSheet = BottomSheetBehavior.from(binding.mainBottomSheet)
        // The sheet is 230 dp at peek height and cannot be dragged by the user, so its size
        // changes only from code, such as adjustBottomSheetHeight.
        bottomSheet.peekHeight = 230.dp
        bottomSheet.isHideable = false
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheet.isDraggable = false

        // Done before content work so the first inset pass already has its listeners.
        setupWindowInsets()

        // Create presenter
        presenter = MainPresenter(app, this, app.sessionManager)

        // Register presenter as event listener
        EventBus.register(presenter)

        // Register as broadcast listener
        val filter = IntentFilter()
        // These actions match the three branches of notificationReceiver one for one.
        filter.addAction(IntentKeys.CHECK_APP_VERSION)
        filter.addAction(ACTION_NEW_NOTIFICATION)
        filter.addAction(IntentKeys.RIDE_IN_PROGRESS)
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, such as the
        // logout broadcast from sendLogoutBroadcast.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(notificationReceiver, filter)

        setupDrawerButtons()

        var wasScheduled = false

        // After recreation the saved value wins over the launch intent. Example: launched with
        // wasScheduled=true, the schedule screen opens once; on rotation onSaveInstanceState
        // writes false, so the recreated activity does not open it again.
        if (savedInstanceState != null) {
            wasScheduled = savedInstanceState.getBoolean("wasScheduled")

        } else {
            val extras = intent.extras
            if (extras != null) {
                wasScheduled = extras.getBoolean("wasScheduled")
            }
        }

        if (wasScheduled) {
            startActivity(Intent(this, RideScheduleActivity::class.java))
        }
    }

    /**
     * Dismissing every held dialog here stops them outliving the activity window; presenter,
     * receiver and timer are released in the same pass.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        fareDialog?.dismiss()
        signOutDialog?.dismiss()
        loadingDialog?.dismiss()
        reminderDialog?.dismiss()
        mainDialog?.dismiss()
        promotionDialog?.dismiss()
        blockDialog?.dismiss()
        EventBus.unregister(presenter)

        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(notificationReceiver)

        // Stops the 45-second driver polling so its Timer thread does not keep running after the
        // activity is gone.
        cancelDriverUpdates()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {

        Log.d(TAG, "onMapReady: ")
        this.googleMap = googleMap

        // The built-in controls are turned off; the screen has its own btnMyLocation, which calls
        // focusMyLocation.
        googleMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = false
            isCompassEnabled = false
            isIndoorLevelPickerEnabled = false
            isMapToolbarEnabled = false
        }

        // All marker taps come to onMarkerClick, including those on driver markers.
        googleMap.setOnMarkerClickListener(this)
        // A map that becomes ready after onResume turns the location layer on here, once the
        // location permission is granted.
        if (!permissionHelper.shouldShowPermissionScreen()) {
            googleMap.isMyLocationEnabled = true
        }
        // Applies the JSON style in res/raw/mapstyle to the whole map.
        googleMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle)
        )

        googleMap.setOnCameraMoveStartedListener(this)
        googleMap.setOnCameraIdleListener(this)
        // Padding is in pixels and shifts the map's visible center; animateToLocation sets it back
        // to this value, while animateMapToLocation replaces it with a bottom padding taken from
        // the sheet.
        googleMap.setPadding(0, 300, 0, 0)

        // With an origin from search, the stored point gets a search-type marker and the camera
        // moves there once the map has loaded; without one, the last known location, when there is
        // one, is sent for address lookup.
        if (originFromSearch) {
            originLatLng?.let { origin ->
                originMarker?.remove()
                originMarker = googleMap.addMarker(
                    MarkerBuilder(this)
                        .position(origin)
                        .type(MarkerBuilder.TYPE_ORIGIN_SEARCH)
                        .icon(R.drawable.marker)
                        .build()
                )

                // The map keeps a single loaded callback, so a later animateToLocationWhenLoaded
                // call replaces this one.
                googleMap.setOnMapLoadedCallback { animateToLocation(origin) }
            }

        } else {
            // Returns null when no fix is known yet; the screen then waits for onLocationUpdated.
            val location = GeocodingRepository.getLastLocation()

            location?.let {
                presenter.resolveAddress(
                    it.latitude, it.longitude,
                    getString(R.string.no_address)
                )
            }
        }
    }

    /**
     * Only a tap on the origin marker opens the origin search, behind a loading dialog. Returning
     * true for every marker consumes the tap, so no marker gets the map's default info window or
     * camera move.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        Log.d(TAG, "onMarkerClick:")

        if (marker.id == originMarker?.id) {
            showLoading()
            presenter.openOriginSearch()
        }

        return true
    }

    /**
     * Polling and location updates stop here; onResume starts location updates again only when
     * permissions allow it.
     */
    override fun onPause() {
        Log.d(TAG, "onPause: ")
        cancelDriverUpdates()
        super.onPause()
        GeocodingRepository.stopLocationUpdates(this)
    }

    /**
     * Runs after onStart and before onResume, so the origin pair and ids are back before onResume
     * and the map callbacks use them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Log.d(TAG, "onRestoreInstanceState:")
        super.onRestoreInstanceState(savedInstanceState)

        originLatLng = savedInstanceState.getParcelable("currentLatLng")
        originAddress = savedInstanceState.getParcelable("addressOrigem")

        // The two ids are only written when non-null, so containsKey tells a saved value apart
        // from none.
        if (savedInstanceState.containsKey(IntentKeys.KEY_CLIENT_ID)) {
            clientId = savedInstanceState.getString(IntentKeys.KEY_CLIENT_ID)
        }

        if (savedInstanceState.containsKey(IntentKeys.KEY_PROMO_OBJ_ID)) {
            promotionObjectId = savedInstanceState
                .getString(IntentKeys.KEY_PROMO_OBJ_ID)
        }
    }

    /**
     * The search guards are reset first so searches can open again after returning here. Version,
     * state and cashback checks run on every resume whatever the permission state; the rest splits
     * three ways: ask for permissions, send the user to PermissionActivity, or restore the ride
     * state and start location work.
     */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        Log.d(TAG, "onResume:")
        destinySearchOpened = false
        originSearchOpened = false

        super.onResume()
        checkAppVersion()

        presenter.checkState()
        presenter.checkCashbackLastRide()

        if (permissionHelper.shouldRequestPermissions()) {
            permissionHelper.requestPermissions()

        } else {
            if (permissionHelper.shouldShowPermissionScreen()) {
                startActivity(Intent(this, PermissionActivity::class.java))

            } else {

                // Restores the last ride from the local Room database only when a last ride id is
                // stored and non-empty.
                if (!app.sessionManager.lastRideId.isNullOrEmpty()) {
                    RideStateManager.getInstance()
                        .restore(
                            app.sessionManager.lastRideId,
                            AppRoomDatabase.getDatabase(application)
                        )
                }

                checkLocationSettings()
                // Asks the presenter for the server view config, which comes back through
                // setupConfigView and setupClientInfo.
                presenter.loadViewConfig()

                // This is skipped when the map is not ready yet. onMapReady turns the location
                // layer on then.
                googleMap?.isMyLocationEnabled = true
                // Paired with stopLocationUpdates in onPause; fixes come back through
                // onLocationUpdated.
                GeocodingRepository.startLocationUpdates(this)
            }
        }
    }

    /**
     * Saves the origin pair and the optional ids that onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState:")
        outState.putParcelable("currentLatLng", originLatLng)
        outState.putParcelable("addressOrigem", originAddress)

        clientId?.let {
            outState.putString(IntentKeys.KEY_CLIENT_ID, it)
        }

        promotionObjectId?.let {
            outState.putString(IntentKeys.KEY_PROMO_OBJ_ID, it)
        }

        // The key is written only when the launch intent carried true; otherwise it is absent and
        // getBoolean in onCreate falls back to false.
        if (intent.extras?.getBoolean("wasScheduled") == true) {
            outState.putBoolean("wasScheduled", false)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Only origin search results are handled. Example: the user picks a place, so RESULT_OK with
     * data keeps originFromSearch true and applies it; the user backs out, so RESULT_CANCELED sets
     * the flag false and GPS fixes move the origin again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult:")
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_SEARCH_ORIGIN) {
            if (resultCode == RESULT_OK && data != null) {
                originFromSearch = true
                // If the "origin" extra is missing, applyManualOrigin gets null and clears
                // originLatLng.
                applyManualOrigin(data.getParcelableExtra<OriginData>("origin"))
                app.onManualOriginSelected()
                return
            }

            originFromSearch = false
        }
    }

    //
    // Presenter View Implementation
    //

    override fun onLogout() {
        // The search guards are cleared so a new session can open searches; the loading dialog is
        // dismissed after the login screen is started.
        Log.d(TAG, "showLoginActivity:")
        destinySearchOpened = false
        originSearchOpened = false

        startActivity(LoginActivity.newIntent(this))
        dismissLoading()
    }

    override fun showBlockedDialog() {
        runWithContext { showBlockDialog(it) }
    }

    /**
     * Passes this activity to GeocodingRepository, which does the actual settings check.
     */
    override fun checkLocationSettings() {
        Log.d(TAG, "checkLocationSettings: ")
        GeocodingRepository.checkLocationSettings(this)
    }

    /**
     * With client info, the drawer shows the signed-in menu with items toggled by menuConfig;
     * without it, the signed-out menu, a header message and the default photo. Either way the
     * footer is set up and driver polling starts over.
     */
    override fun setupClientInfo(clientInfo: ClientInfo?, menuConfig: MenuConfig) {
        Log.d(TAG, "setupClientInfo:")
        val navDrawer = binding.navDrawer

        setupNavFooter(
            menuConfig.showHelp, menuConfig.hideContact, menuConfig.whatsappContact,
            menuConfig.facebookUrl, menuConfig.instagramUrl
        )

        if (clientInfo != null) {
            clientId = clientInfo.id

            // visible and invisible are extension helpers; the Drivers item shows when either
            // drivers or driver signup is enabled.
            navDrawer.menuUserOn.visible()
            navDrawer.menuUserOff.invisible()
            navDrawer.btnActionRetrospective.isVisible = menuConfig.showRetrospective
            navDrawer.btnActionMyScheduledRides.isVisible = menuConfig.showScheduledRides
            navDrawer.btnActionInvite.isVisible = menuConfig.showInvite
            navDrawer.btnActionDrivers.isVisible =
                menuConfig.driversEnabled || menuConfig.driverSignupEnabled

            // A null photo URL leaves the current image untouched rather than loading the default
            // one.
            if (clientInfo.photoUrl != null) {
                navDrawer.profilePhotoCard.visible()
                runWithContext { ctx -> loadProfilePhoto(clientInfo, navDrawer, ctx) }
            }

            navDrawer.userMessageHeader.invisible()
            navDrawer.userName.text = clientInfo.name ?: ""
            // Two decimals in the default locale, for example rating 4.8 gives "4.80" and a null
            // rating gives "0.00".
            navDrawer.userRating.text = String.format("%.2f", clientInfo.rating?.toFloat() ?: 0f)
            navDrawer.userPhone.text = clientInfo.phone
            navDrawer.userInfos.visible()

        } else {
            navDrawer.menuUserOn.invisible()
            navDrawer.menuUserOff.visible()
            navDrawer.userMessageHeader.visible()
            navDrawer.userInfos.invisible()
            navDrawer.userName.text = getString(R.string.msg_sair)
            runWithContext { ctx -> setDefaultProfilePhoto(navDrawer, ctx) }
        }

        // Any earlier task and its Timer are cancelled before new ones are created, so repeated
        // setupClientInfo calls do not add polling tasks or timer threads on top of each other.
        cancelDriverUpdates()

        // Cancelled Timer objects cannot schedule new tasks, so every call builds a fresh Timer
        // and task.
        val task = LambdaTimerTask { pollDrivers() }
        driversTask = task

        // The first poll runs 45 seconds after this call and then every 45 seconds on the Timer's
        // own background thread.
        driversTimer = Timer().also { it.schedule(task, 45000L, 45000L) }
    }

    /**
     * Connected: a green card plays the success animation, and its end listener hides the card and
     * the no-internet container. Disconnected: the container and a red card with the error
     * animation are shown.
     */
    override fun showNetworkStatus(isConnected: Boolean) {
        Log.d(TAG, "showNetworkConnectionStatus: isConnected:$isConnected")
        if (isConnected) {
            binding.cardConnection.setCardBackgroundColor(
                ContextCompat.getColor(this, R.color.green_dark)
            )

            with(binding) {
                cardConnectionSuccess.visible()
                cardConnectionError.invisible()

                // Clearing old listeners first keeps repeated calls from stacking several end
                // listeners on the same animation.
                successAnimation.removeAllAnimatorListeners()
                successAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        cardConnectionSuccess.invisible()
                        noInternetContainer.invisible()
                    }
                })

                successAnimation.playAnimation()
            }

        } else {
            binding.noInternetContainer.delayedVisible()
            binding.cardConnection.visible()
            binding.cardConnection.setCardBackgroundColor(
                ContextCompat.getColor(this, R.color.red)
            )

            with(binding) {
                cardConnectionSuccess.invisible()
                cardConnectionError.visible()
                connectionErrorAnimation.playAnimation()
            }
        }
    }

    /**
     * Only updateMode reaches the dialog; the package name argument is not used here.
     */
    override fun showUpdateReminder(appPackageName: String, updateMode: String) {
        runWithContext { showReminderDialog(updateMode, it) }
    }

    /**
     * Old driver markers are removed before the new list is drawn. A null list clears the map of
     * drivers, and with no map nothing changes.
     */
    override fun showDrivers(drivers: ArrayList<MainPresenter.DriverMarker>?) {
        Log.d(TAG, "showDriversOnline:")

        if (!driversHidden) {
            googleMap?.let { map: GoogleMap ->
                driverMarkers?.forEach { m -> m.remove() }
                driverMarkers = ArrayList()

                // Each driver is built and added on its own, so an exception for one driver is
                // printed and the others are still drawn.
                drivers?.forEach { driver ->
                    try {
                        val driverMarker = MarkerFactory.createDriverMarker(this, driver, app)
                        val marker = map.addMarker(driverMarker)
                        marker?.let { m -> driverMarkers?.add(m) }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

            }
        }
    }

    /**
     * Unlike the broadcast path, this intent sets no CLEAR_TOP flag; the activity still finishes.
     */
    override fun openRideInProgress() {
        Log.d(TAG, "showRideInProgressActivity:")
        val intent = Intent(this, TrafficCorrida::class.java).apply {
            putExtra(IntentKeys.FROM_NOTIFICATION, true)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Runs only once until the guard is reset. originFromSearch is set before the result arrives,
     * so GPS fixes stop moving the origin while the search screen is open.
     */
    override fun openSearchOrigin(searchType: String, text: String?) {
        Log.d(TAG, "openSearchOriginActivity: $originAddress")

        if (!originSearchOpened) {
            originSearchOpened = true
            originFromSearch = true

            // With no known position, the search is opened around (0.0, 0.0), and with no resolved
            // address it gets an empty origin.
            if (originLatLng == null) {
                originLatLng = LatLng(0.0, 0.0)
            }

            Analytics.logEvent("origin_open")
            // With no resolved address an empty OriginData is sent, so the search screen can open
            // before geocoding has finished.
            val origin = SearchActivity.newIntent(
                this, searchType, text,
                originLatLng!!.latitude,
                originLatLng!!.longitude,
                originAddress?.toOriginData() ?: OriginData(),
                requestCode = REQUEST_SEARCH_ORIGIN
            )

            startActivityForResult(origin, REQUEST_SEARCH_ORIGIN)

            dismissLoading()
        }
    }

    /**
     * Three paths: with both origin fields set the search opens at once; with only coordinates, or
     * a last known location, the address is resolved first and onOriginSearchResult opens the
     * search; with neither, an error is shown.
     */
    override fun openSearchDestinyActivity(searchType: String, text: String?) {
        Log.d(TAG, "openSearchDestinyActivity: origin:$originLatLng  address:$originAddress")

        if (originAddress != null && originLatLng != null) {
            openDestinySearch(searchType, text)
            return
        }

        // originLatLng wins over the last known location, so a picked origin is not replaced by
        // the device position.
        val coordinates = originLatLng ?: GeocodingRepository.getLastLocation()?.let { location ->
            LatLng(location.latitude, location.longitude)
        }

        if (coordinates != null) {
            presenter.resolveAddress(
                coordinates.latitude, coordinates.longitude,
                getString(R.string.no_address),
                onSuccess = { lat, lon, address ->
                    onOriginSearchResult(searchType, text, lat, lon, address)
                },
                onFailure = { onOriginError() }
            )
            return
        }

        dismissLoading()
        showError(R.string.problema_autenticacao)
    }

    /**
     * These MainView methods pass work to private helpers through runWithContext, whose lambda
     * supplies the Context those helpers take.
     */
    override fun shareAppText() {
        runWithContext { shareText(it) }
    }

    override fun sendEmailAction(email: String) {
        runWithContext { sendEmail(email, it) }
    }

    override fun shareApp() {
        runWithContext { startShareActivity(it) }
    }

    /**
     * The Facebook login session is cleared only when the SDK has been initialized, and the dialog
     * then sends the user to login.
     */
    override fun onSessionInvalid() {
        Log.d(TAG, "showAlertSessionInvalid: ")

        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut()
        }

        runWithContext { showSessionInvalidDialog(it) }
    }

    override fun openWhatsapp(phoneNumber: String) {
        runWithContext { sendWhatsappMessage(phoneNumber, it) }
    }

    override fun dialNumber(number: String) {
        runWithContext { openDialer(number, it) }
    }

    /**
     * Resets both search guards and the loading dialog so the user can retry the action that
     * failed.
     */
    override fun showErrorWithCodes(titleRes: Int, messageRes: Int) {
        destinySearchOpened = false
        originSearchOpened = false

        dismissLoading()
        runWithContext { showErrorDialog(titleRes, messageRes, it) }
    }

    /**
     * No alert is shown here; it sends the local USER_LOGOUT_ACTION broadcast through
     * sendLogoutBroadcast.
     */
    override fun showLogoutAlert() {
        Log.d(TAG, "sendUserLogoutAlert: ")
        runWithContext { sendLogoutBroadcast(it) }
    }

    override fun showErrorMessage() {
        dismissLoading()
        Toast.makeText(this, R.string.erro_na_requisicao, Toast.LENGTH_LONG).show()
    }

    override fun showPixActivity(lastRideId: String) {
        Log.d(TAG, "showPixActivity: ")
        val intent = Intent(this, PixActivity::class.java)
        intent.putExtra("rideId", lastRideId)
        startActivity(intent)
    }

    /**
     * Every fix hides the mock-location banner. With a picked origin the fix is ignored for
     * position, but the picked origin is still resolved again.
     */
    override fun onLocationUpdated(latitude: Double, longitude: Double, speed: Float) {
        binding.mockLocationModeContainer.invisible()

        if (!originFromSearch) {
            originLatLng = LatLng(latitude, longitude)
        }

        originLatLng?.let {
            presenter.resolveAddress(
                it.latitude, it.longitude,
                getString(R.string.no_address)
            )
        }
    }

    /**
     * The loading dialog stays up until the search opens or an error path dismisses it.
     */
    override fun requestDestinySearch() {
        Log.d(TAG, "openDestinySearch")
        showLoading()
        presenter.openDestinySearch()
    }

    override fun requestRide(destiny: OriginData?) {

        // The check uses the originAddress field, not the destiny parameter. The parameter is
        // only passed through to the ride request.
        if (originAddress != null && originLatLng != null) {
            startRideRequest(destiny)
            return
        }

        // Example: originLatLng null and a last location of (1.0, 2.0) gives coordinates (1.0,
        // 2.0), which are resolved before onOriginPicked starts the ride request.
        val coordinates = originLatLng ?: run {
            GeocodingRepository
                .getLastLocation()?.let { location ->
                    LatLng(location.latitude, location.longitude)
                }
        }

        if (coordinates != null) {
            presenter.resolveAddress(
                coordinates.latitude, coordinates.longitude,
                getString(R.string.no_address),
                onSuccess = { lat, lon, address ->
                    onOriginPicked(destiny, lat, lon, address)
                },
                onFailure = { onOriginError() }
            )
            return
        }

        dismissLoading()
        showError(R.string.problema_autenticacao)
    }

    override fun showPromotion(promotion: Promotion, destinationAddress: String) {
        runWithContext { showPromotionDialog(promotion, destinationAddress, it) }
    }

    /**
     * Logs the analytics event, then shows loading while the presenter opens the chosen favorite.
     */
    override fun onRecentPlaceSelected(recentPlace: FavoriteDestiny) {
        Analytics.logEvent("destiny_fav_click")
        showLoading()
        presenter.openFavoriteDestiny(recentPlace)
    }

    /**
     * A true locationDrivers hides drivers. The fast-race button is only ever shown here, never
     * hidden; the QR tooltip fades in and, 4000 ms later, fades out through animateNavFooter.
     */
    override fun setupConfigView(
        locationDrivers: Boolean, showFareEstimative: Boolean,
        showRotatingAds: Boolean
    ) {
        Log.d(TAG, "setupConfigView:")
        driversHidden = locationDrivers

        if (!showFareEstimative) {
            binding.fastRaceFab.visible()
        }

        if (showRotatingAds) {
            binding.qrCodeTooltip.visible()
            binding.qrCodeRide.visible()

            val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            val fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out)

            binding.qrCodeTooltip.startAnimation(fadeIn)

            Handler(Looper.getMainLooper()).postDelayed({
                animateNavFooter(fadeOut)
            }, 4000L)
        }
    }

    /**
     * Showing plays the error animation; hiding only hides the container and leaves errorAnimation
     * as it is.
     */
    override fun setAirplaneMode(show: Boolean) {

        with (binding) {

            if (show) {
                airplaneModeContainer.visible()
                errorAnimation.visible()
                errorAnimation.playAnimation()

            } else {
                airplaneModeContainer.invisible()
            }
        }
    }

    /**
     * Posting waits until the sheet is attached and the current layout pass is done before its
     * height is changed.
     */
    override fun updateBottomSheetSize() {
        Log.d(TAG, "updateBottomSheetSize:")
        val sheet = binding.mainBottomSheet
        sheet.post { adjustBottomSheetHeight(sheet) }
    }

    override fun openQrCodeRide() {
        startActivity(Intent(this, QrCodeRideActivity::class.java))
        dismissLoading()
    }

    override fun showOriginAddress(lat: Double?, lng: Double?, thoroughfare: String?, address: Address) {
        Log.d(TAG, "showOriginAddress: thoroughfare:${thoroughfare}")

        if (lat != null && lng != null) {
            presenter.searchDriversOnline(LatLng(lat, lng))
            val updatedLatLng = LatLng(lat, lng)
            originLatLng = updatedLatLng
            originAddress = address

            val title = thoroughfare ?: getString(R.string.origin_current_location)

            originMarker?.remove()
            originMarker = googleMap?.addMarker(
                MarkerBuilder(this)
                    .position(updatedLatLng)
                    .type(MarkerBuilder.TYPE_ORIGIN)
                    .title(title)
                    .icon(R.drawable.marker)
                    .build()
            )

            animateToLocationWhenLoaded(updatedLatLng)
        }
    }

    /**
     * Duplicates are allowed; a listener added twice is called twice per idle.
     */
    override fun addCameraIdleListener(listener: CameraIdleListener) {
        cameraIdleListeners.add(listener)
    }

    override fun removeCameraIdleListener(listener: CameraIdleListener) {
        cameraIdleListeners.remove(listener)
    }

    /**
     * Listeners are notified only when cameraMovedByUser was set by onCameraMoveStarted, and the
     * flag is cleared first so each move is reported once. Promotions are checked at most once per
     * activity instance, because promotionsCheckPending is never set back to true. They are also
     * checked only while no promotion object id is held and a last location exists.
     */
    override fun onCameraIdle() {

        if (cameraMovedByUser) {
            cameraMovedByUser = false
            val location = GeocodingRepository.getLastLocation()

            if (location != null && promotionObjectId == null && promotionsCheckPending) {
                promotionsCheckPending = false

                presenter.searchPromotions(
                    location.latitude,
                    location.longitude
                )
            }

            cameraIdleListeners.forEach { it.onIdle() }
        }
    }

    override fun onCameraMoveStarted(reason: Int) {
        Log.d("HomeFragment", "onCameraMoveStarted")

        // Only REASON_GESTURE (the user moving the map) sets the flag read by onCameraIdle; the
        // app's own and API animations leave it unchanged.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            cameraMovedByUser = true
        }
    }

    override fun showUserBlockedAlert() {
        Log.d(TAG, "showAlertUserBlock: ")
        runWithContext { showUserBlockedDialog(it) }
    }

    override fun showSignOutAlert() {
        runWithContext { showSignOutDialog(it) }
    }

    override fun openDriverStore(url: String) {
        Log.d(TAG, "openDriverInPlayStore:")
        openLink(url)
    }

    /**
     * AUTO_START and IS_RIDE_REQUEST are set, and this screen finishes so back from confirm does
     * not return here.
     */
    override fun openRideRequest() {
        Log.d(TAG, "showRideRequestActivity:")
        val intent = Intent(this, ConfirmActivity::class.java).apply {
            putExtra(IntentKeys.IS_RIDE_REQUEST, true)
            putExtra(IntentKeys.AUTO_START, true)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Only asks the presenter to check; the banner comes from showMockLocationBanner and is hidden
     * again by the next onLocationUpdated.
     */
    override fun onMockLocationDetected() {
        Log.d(TAG, "onMockLocationDetected: ")
        presenter.checkDefaultLocation()
    }

    override fun showMockLocationBanner() {
        binding.mockLocationModeContainer.visible()
    }

    override fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    override fun showFareAmount(amount: Double) {
        runWithContext { showFareDialog(amount, it) }
    }

    //
    // On Click Actions
    //

    private fun setupDrawerButtons() {
        // The one-shot layout listener removes itself on first call, so the drawer is pushed left
        // only once; openDrawer and closeMenu then animate translationX between zero and minus its
        // width.
        val menuScroll = binding.navDrawer.navMenu

        // Keeps the drawer off screen once its width is known
        menuScroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                menuScroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                menuScroll.translationX = -menuScroll.width.toFloat()
            }
        })

        bindDrawerClicks()

        binding.btnMenu.setOnClickListener { openDrawer() }
        // The close button is looked up by id in the whole view hierarchy rather than through the
        // binding.
        findViewById<AppCompatImageButton>(R.id.btn_close_menu).setOnClickListener { closeMenu() }

        binding.fastRaceFab.setOnClickListener { onFastRaceClick() }
        binding.qrCodeRide.setOnClickListener { onQrCodeClick() }

        binding.btnMyLocation.setOnClickListener { onMyLocationClick() }
        // Opens the system airplane-mode settings screen; this activity stays open.
        binding.btnAirplaneSettings.setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS))
        }

        binding.btnDeveloperSettings.setOnClickListener { onDevModeClick() }
    }

    /**
     * Opens the system developer settings and finishes this screen.
     */
    private fun onDevModeClick() {
        val devSettings = Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        startActivity(devSettings)
        finish()
    }

    /**
     * Each drawer action below opens its target and then slides the drawer shut.
     */
    private fun openLoginActivity() {
        openActivity(LoginActivity::class.java)
        closeMenu()
    }

    private fun openSettings() {
        openActivity(SettingsActivity::class.java)
        closeMenu()
    }

    private fun openRideHistory() {
        openActivity(RideHistoryActivity::class.java)
        closeMenu()
    }

    private fun openRideSchedule() {
        openActivity(RideScheduleActivity::class.java)
        closeMenu()
    }

    private fun openRetrospective() {
        openActivity(RetrospectiveActivity::class.java)
        closeMenu()
    }

    private fun openNotifications() {
        openActivity(NotificationsActivity::class.java)
        closeMenu()
    }

    private fun openWallet() {
        runWithContext { startWallet(it) }
    }

    private fun onInviteClick() {
        presenter.checkLoginStatus()
        closeMenu()
    }

    private fun openCouponsFromBar() {
        openCoupons("")
        closeMenu()
    }

    private fun openDrivers() {
        openActivity(DriverActivity::class.java)
        closeMenu()
    }

    /**
     * Support and Contact both call contactByEmail; Contact On calls contactByPhone.
     */
    private fun onSupportClick() {
        presenter.contactByEmail()
        closeMenu()
    }

    private fun onContactOnClick() {
        presenter.contactByPhone()
        closeMenu()
    }

    private fun onContactClick() {
        presenter.contactByEmail()
        closeMenu()
    }

    /**
     * Loading is shown before the sign-out dialog appears.
     */
    private fun onSignOutClick() {
        closeMenu()
        showLoading()
        showSignOutAlert()
    }

    private fun onFastRaceClick() {
        Analytics.logEvent("fast_race_click")
        showLoading()
        presenter.openFastRace()
    }

    private fun onQrCodeClick() {
        showLoading()
        presenter.openQrCodeRide()
    }

    private fun onMyLocationClick() {
        Log.d(TAG, "focusMyLocation")
        focusMyLocation()
    }

    /**
     * Clears originFromSearch so the device position drives the origin again, then pushes the last
     * location to the repository and resolves its address; with no known location nothing happens.
     */
    private fun focusMyLocation() {
        Log.d(TAG, "focusMyLocation")
        originFromSearch = false

        val location = GeocodingRepository.getLastLocation()

        if (location != null) {
            GeocodingRepository.updateLocation(this, location)

            presenter.resolveAddress(
                location.latitude, location.longitude,
                getString(R.string.no_address)
            )
        }
    }

    /**
     * Slides the drawer into view over 300 ms; closeMenu reads the width at call time, so it
     * matches the current layout.
     */
    private fun openDrawer() {
        binding.navDrawer.navMenu.animate()
            .translationX(0f)
            .setDuration(300L)
            .start()

        menuOpen = true
    }

    private fun closeMenu() {
        val menu = binding.navDrawer.navMenu
        menu.animate()
            .translationX(-menu.width.toFloat())
            .setDuration(300L)
            .start()

        menuOpen = false
    }

    //
    // Listeners Callbacks
    //

    private fun searchDestinyFromPromotion() {
        openCoupons("")
    }

    /**
     * Both login helpers start the login screen and finish this one; they are reached from the
     * session-invalid and user-blocked dialogs.
     */
    private fun goToLogin() {
        startActivity(LoginActivity.newIntent(this))
        finish()
    }

    private fun goToLoginFromBlock() {
        startActivity(LoginActivity.newIntent(this))
        finish()
    }

    private fun callPresenterLogout() {
        presenter.logout()
    }

    private fun showPromotionItem(item: Promotion) {
        openCouponDescription(item)
    }

    private fun bindDrawerClicks() {
        with (binding.navDrawer) {
            btnActionLogin.setOnClickListener { openLoginActivity() }
            btnActionSettings.setOnClickListener { openSettings() }
            btnActionRideHistory.setOnClickListener { openRideHistory() }
            btnActionMyScheduledRides.setOnClickListener { openRideSchedule() }
            btnActionRetrospective.setOnClickListener { openRetrospective() }
            btnActionNotifications.setOnClickListener { openNotifications() }
            btnActionWallet.setOnClickListener { openWallet() }
            btnActionInvite.setOnClickListener { onInviteClick() }
            btnActionCoupons.setOnClickListener { openCouponsFromBar() }
            btnActionDrivers.setOnClickListener { openDrivers() }
            btnActionSupport.setOnClickListener { onSupportClick() }
            btnActionContactOn.setOnClickListener { onContactOnClick() }
            btnActionContact.setOnClickListener { onContactClick() }
            btnActionLogout.setOnClickListener { onSignOutClick() }
        }
    }

    /**
     * Drawing edge to edge leaves the system bars over the content, so the root listener shifts
     * views below the status bar and the sheet listener pads above the navigation bar.
     */
    private fun setupWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(binding.rootLayout) { _, insets ->
            applyStatusBarInsets(insets)
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.mainBottomSheet) { v, insets ->
            applyNavigationBarInsets(v, insets)
        }
    }

    /**
     * On API 30+, a left system-gesture inset above zero is taken as gesture navigation. Example:
     * API 34 always pads; API 35 with buttons pads; API 35 with gestures does not. CONSUMED stops
     * the insets from reaching the sheet's children.
     */
    private fun applyNavigationBarInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        val gestureInsets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                (view.rootWindowInsets?.getInsets(
                    WindowInsets.Type.systemGestures()
                )?.left ?: 0) > 0

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || !gestureInsets) {
            view.updatePadding(bottom = navBarInsets.bottom)
        }

        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Each control sits below the status bar by a fixed gap. Example: a 24 dp status bar puts the
     * menu button and fast-race button at 40 dp, the info container at 114 dp and the location
     * button at 164 dp.
     */
    private fun applyStatusBarInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())

        val menuButton = binding.btnMenu
        val menuParams = menuButton.layoutParams as CoordinatorLayout.LayoutParams
        menuParams.topMargin = statusBarInsets.top + 16.dp
        menuButton.layoutParams = menuParams

        binding.navDrawer.navMenu.updatePadding(top = statusBarInsets.top)

        val fastRaceFab = binding.fastRaceFab
        val fastRaceParams = fastRaceFab.layoutParams as CoordinatorLayout.LayoutParams
        fastRaceParams.topMargin = statusBarInsets.top + 16.dp
        fastRaceFab.layoutParams = fastRaceParams

        val topInfo = binding.topInfoContainer
        val topInfoParams = topInfo.layoutParams as CoordinatorLayout.LayoutParams
        topInfoParams.topMargin = statusBarInsets.top + 90.dp
        topInfo.layoutParams = topInfoParams

        val myLocation = binding.btnMyLocation
        val myLocationParams = myLocation.layoutParams as CoordinatorLayout.LayoutParams
        myLocationParams.topMargin = statusBarInsets.top + 140.dp
        myLocation.layoutParams = myLocationParams

        // The insets are returned unchanged, so they are not marked consumed at the root.
        return insets
    }

    /**
     * Reads this app's own package info and hands its name, with the fixed number, to the
     * presenter; any exception is only printed. Called from onResume and the version broadcast.
     */
    private fun checkAppVersion() {

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            if (packageInfo != null) {
                presenter.checkForceUpdate(packageInfo.packageName, 281)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The version label is fixed text. Social buttons are only shown when their URL is non-empty
     * and are never hidden here. Contact buttons follow three cases checked in order: hideContact
     * hides all, whatsappContact shows only WhatsApp, otherwise the plain contact button shows.
     */
    private fun setupNavFooter(
        showHelp: Boolean, hideContact: Boolean,
        whatsappContact: Boolean, facebookUrl: String?,
        instagramUrl: String?
    ) {
        val navDrawer = binding.navDrawer
        navDrawer.appVersion.text = "3.24.16"

        if (!facebookUrl.isNullOrEmpty()) {
            navDrawer.btnFacebook.visible()
            navDrawer.btnFacebook.setOnClickListener { openLink(facebookUrl) }
            Log.d(TAG, "setupNavFooter: facebook is enable")
        }

        if (!instagramUrl.isNullOrEmpty()) {
            navDrawer.btnInstagram.visible()
            navDrawer.btnInstagram.setOnClickListener { openLink(instagramUrl) }
            Log.d(TAG, "setupNavFooter: instagram is enable")
        }

        with (navDrawer.btnActionHelp) {
            setOnClickListener { presenter.openDestinyLink() }
            isVisible = showHelp
        }

        navDrawer.btnActionRateApp.setOnClickListener { openPlayStore() }

        if (hideContact) {
            with (navDrawer) {
                btnActionContactWhatsapp.invisible()
                btnActionContact.invisible()
                btnActionContactOn.invisible()
            }
            return
        }

        // In both visible cases the button's handler calls contactByPhone; it replaces the drawer
        // click bound to btnActionContact earlier.
        if (whatsappContact) {
            with (navDrawer) {
                btnActionContact.invisible()
                btnActionContactOn.invisible()
                btnActionContactWhatsapp.visible()

                btnActionContactWhatsapp.setOnClickListener { presenter.contactByPhone() }
            }
            return
        }

        with (navDrawer) {
            btnActionContactWhatsapp.invisible()
            btnActionContact.visible()

            btnActionContact.setOnClickListener { presenter.contactByPhone() }
        }
    }

    /**
     * Center-crops the photo, then rounds its corners with a 16-pixel radius.
     */
    private fun loadProfilePhoto(client: ClientInfo, navDrawer: DrawerContentBinding, context: Context) {
        Glide.with(context).load(client.photoUrl)
            .transform(
                CenterCrop(),
                RoundedCorners(16)
            )
            .into(navDrawer.profilePhoto)
    }

    private fun setDefaultProfilePhoto(navDrawerContentBinding: DrawerContentBinding, context: Context) {
        navDrawerContentBinding.profilePhoto.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_client))
    }

    /**
     * Timer.cancel stops the background thread after any running task, and purge drops cancelled
     * tasks from the queue; repeat calls are harmless.
     */
    private fun cancelDriverUpdates() {
        Log.d(TAG, "cancelTaskDriverUpdate:")
        driversTask?.cancel()
        driversTimer?.cancel()
        driversTimer?.purge()
    }

    /**
     * showProgressDialog makes a new dialog only when none is showing, so repeated calls share
     * one.
     */
    private fun showLoading() {
        Log.d(TAG, "showDialogLoading:")
        runWithContext { showProgressDialog(it) }
    }

    private fun dismissLoading() {
        Log.d(TAG, "dismissDialogLoading:")
        runWithContext {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Carries client and promotion ids when present. The origin comes from the address or an empty
     * OriginData, its latLng is always overwritten with originLatLng, and this screen finishes.
     */
    private fun startRideRequest(destiny: OriginData?) {
        dismissLoading()
        val extras = Intent()

        clientId?.let {
            extras.putExtra(IntentKeys.KEY_CLIENT_ID, it)
        }

        promotionObjectId?.let {
            extras.putExtra(IntentKeys.KEY_PROMO_OBJ_ID, it)
        }

        val locationData = originAddress?.toOriginData() ?: OriginData()

        locationData.latLng = originLatLng
        startActivity(ConfirmRideNavigator
            .openFromOrigin(this, locationData, destiny, null, extras))
        finish()
    }

    private fun openActivity(activityClass: Class<*>) {
        runWithContext { startActivity(Intent(it, activityClass)) }
    }

    /**
     * A view with a running animation is still drawn while invisible, so the fade-out plays out
     * and the tooltip then stays hidden.
     */
    private fun startFooterAnimation(animation: Animation) {
        val tooltip = binding.qrCodeTooltip
        tooltip.startAnimation(animation)
        tooltip.invisible()
    }

    private fun animateNavFooter(animation: Animation) {
        runWithContext { startFooterAnimation(animation) }
    }

    /**
     * Stores the resolved origin before opening the search, because openDestinySearch reads both
     * fields.
     */
    private fun onOriginSearchResult(searchType: String, text: String?, latitude: Double, longitude: Double, address: Address) {
        originLatLng = LatLng(latitude, longitude)
        originAddress = address
        openDestinySearch(searchType, text)
    }

    /**
     * Precondition: originLatLng and originAddress are both set, or the !! operators throw. The
     * loading dialog is dismissed whether or not the guard let the search open.
     */
    private fun openDestinySearch(searchType: String, text: String?) {

        if (!destinySearchOpened) {
            destinySearchOpened = true
            Analytics.logEvent("destiny_open")
            val destiny = SearchActivity.newIntent(
                this, searchType, text,
                originLatLng!!.latitude,
                originLatLng!!.longitude,
                originAddress!!.toOriginData(),
                clientId, promotionObjectId
            )
            startActivity(destiny)
        }

        dismissLoading()
    }

    /**
     * Latitude and longitude may be null when no origin is known; they are passed on as they are.
     */
    private fun openCoupons(couponCode: String) {
        val coupons = CouponsActivity.newIntent(
            this,
            latitude = originLatLng?.latitude,
            longitude = originLatLng?.longitude,
            couponCode = couponCode
        )

        startActivity(coupons)
    }

    private fun openCouponDescription(itemCoupon: Promotion) {
        startActivity(CouponsDescriptionActivity.newIntent(this, itemCoupon))
    }

    /**
     * The button depends on the notification: a link opens NotificationActivity with onBack, else
     * a coupon code opens coupons, else a close button with no action. Example: no link and code
     * "X" gives the coupon button.
     */
    private fun showNotificationDialog(notification: NotificationData, context: Context) {
        mainDialog?.dismiss()
        mainDialog = null

        var callback: () -> Unit = {}
        val buttonRes: Int

        if (!notification.link.isNullOrEmpty()) {
            val intent = NotificationActivity.newIntent(this, notification).apply {
                putExtra("onBack", true)
            }

            callback = { startActivity(intent) }
            buttonRes = R.string.descpromozao

        } else if (!notification.couponCode.isNullOrEmpty()) {
            callback = { openCoupons(notification.couponCode ?: "") }
            buttonRes = R.string.promozao_do_cupom

        } else {
            buttonRes = R.string.close
        }

        mainDialog = ConfirmDialogBuilder(context, layoutInflater)
            .alertWithText(notification.title, notification.message, buttonRes, onConfirm = callback)
            .show()
    }

    private fun showReminderDialog(updateMode: String, context: Context) {
        reminderDialog?.dismiss()

        // The positive button always opens the store through openPlayStore.
        val onLater: () -> Unit = {}
        // When the update mode is "reminder", no negative action is passed to the dialog. For any
        // other mode, a no-op "later" action is passed.
        val onNegative = if (updateMode == "reminder") null else onLater

        reminderDialog = ConfirmDialogBuilder(
            this, layoutInflater
        ).confirm(
            R.string.update_title,
            getString(R.string.update_message),
            R.string.update_now,
            R.string.update_later,
            { openPlayStore() },
            onNegative
        ).show()
    }

    /**
     * Coordinates are added only when an origin is known, so the wallet may get an empty bundle.
     */
    private fun startWallet(context: Context) {
        val walletIntent = Intent(this, WalletActivity::class.java)
        val extras = Bundle()

        originLatLng?.let {
            extras.putDouble("lat", it.latitude)
            extras.putDouble("lng", it.longitude)
        }

        walletIntent.putExtras(extras)
        startActivity(walletIntent)
        closeMenu()
    }

    private fun startShareActivity(context: Context) {
        startActivity(ShareActivity.newIntent(context))
    }

    private fun showFareDialog(amount: Double, context: Context) {

        // Skips a new dialog while one is showing; the amount is formatted with toCurrency inside
        // the message.
        if (fareDialog == null || fareDialog?.isShowing == false) {

            val message = getString(
                R.string.sucesso_corrida_gratis_indicacao,
                amount.toCurrency(this),
                getString(R.string.voce)
            )

            fareDialog = FareDialogBuilder(this, layoutInflater).success(
                message = message,
                animationRes = R.raw.success,
                onConfirm = { }
            ).show()
        }
    }

    private fun showBlockDialog(context: Context) {
        dismissLoading()

        // Closing the block dialog runs no action.
        if (blockDialog == null || blockDialog?.isShowing == false) {
            blockDialog = ChoiceDialogBuilder(this, layoutInflater).alert(
                R.string.blocked_title,
                R.string.blocked_message,
                R.string.close
            ) { }.show()
        }
    }

    private fun showSignOutDialog(context: Context) {

        // Confirming calls presenter.logout; dismissing leaves the loading dialog from
        // onSignOutClick up.
        if (signOutDialog == null || signOutDialog?.isShowing == false) {


            signOutDialog = ChoiceDialogBuilder(this, layoutInflater).confirm(
                messageRes = R.string.vc_tem_certeza_que_deseja_sair_,
                buttonRes = R.string.sair,
                onConfirm = { callPresenterLogout() }
            ).show()
        }
    }

    private fun showSessionInvalidDialog(context: Context) {
        dismissLoading()
        mainDialog?.dismiss()

        mainDialog = null


        // OK sends the user to login and finishes this screen.
        mainDialog = ConfirmDialogBuilder(
            this, layoutInflater
        ).alert(
            R.string.expecificada,
            getString(R.string.solicitamos_que_acesse_a_sua_conta_nova),
            R.string.ok_,
            onConfirm = { goToLogin() }
        ).show()
    }

    private fun showUserBlockedDialog(context: Context) {
        mainDialog?.dismiss()

        mainDialog = null


        mainDialog = ConfirmDialogBuilder(
            this, layoutInflater
        ).alert(
            R.string.user_blocked_title,
            getString(R.string.user_blocked_message),
            R.string.ok_,
            onConfirm = { goToLoginFromBlock() }
        ).show()
    }

    private fun showProgressDialog(context: Context) {

        if (loadingDialog == null || loadingDialog?.isShowing == false) {

            loadingDialog = ProgressDialogBuilder(this, layoutInflater)
                .loading(messageRes = R.string.carregando_)
                .show()
        }
    }

    /**
     * The old promotion dialog is replaced. Only a non-global promotion stores its object id; the
     * main action opens coupons and an item tap opens that item's description.
     */
    private fun showPromotionDialog(
        promo: Promotion, destinationAddress: String, context: Context
    ) {
        promotionDialog?.dismiss()
        promotionDialog = null

        if (!promo.isGlobal()) {
            promotionObjectId = promo.objectId
        }


        promotionDialog = PromotionDialogBuilder(
            context, layoutInflater).promotion(
            promo,
            destinationAddress,
            { searchDestinyFromPromotion() },
            { item -> showPromotionItem(item) }
        ).show()
    }

    /**
     * Builds the share text from the app name and the store link for this package, then starts
     * ACTION_SEND as plain text without a chooser.
     */
    private fun shareText(context: Context) {
        val subject = getString(
            R.string.ganhe_cem_moedas_apaixonado,
            AppInfo.getAppName(context),
            "https://play.google.com/store/apps/details?id=" + context.packageName
        )

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, subject)
            type = "text/plain"
        }

        startActivity(sendIntent)
    }

    private fun sendLogoutBroadcast(context: Context) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.sendBroadcast(Intent("USER_LOGOUT_ACTION"))
    }

    private fun sendWhatsappMessage(phoneNumber: String, context: Context) {
        Log.d(TAG, "sendWhatsappMessage:")
        WhatsAppHelper.sendMessage(this, phoneNumber, null)
    }

    /**
     * Zoom 17 centered on the point; the top padding is set back to 300 px.
     */
    private fun animateToLocation(point: LatLng) {
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(point, 17f)
        )

        googleMap?.setPadding(0, 300, 0, 0)
    }

    /**
     * Replaces any earlier map-loaded callback; with no map, nothing is scheduled.
     */
    private fun animateToLocationWhenLoaded(point: LatLng) {
        googleMap?.setOnMapLoadedCallback { animateMapToLocation(point) }
    }

    /**
     * A null origin or missing latLng clears originLatLng and skips resolving; exceptions are
     * logged and printed.
     */
    private fun applyManualOrigin(origin: OriginData?) {
        Log.d(TAG, "setManualOriginAddress:")

        try {
            originLatLng = origin?.latLng

            originLatLng?.let {
                presenter.resolveAddress(
                    it.latitude, it.longitude, getString(R.string.no_address), true
                )
            }

        } catch (ex: Exception) {
            Log.d(TAG, "setManualOriginAddress Error : ${ex.message}")
            ex.printStackTrace()
        }

    }

    /**
     * The parameter shares its name with the field, so this. is needed to write the field.
     */
    private fun onOriginPicked(destiny: OriginData?, latitude: Double, longitude: Double, originAddress: Address) {

        originLatLng = LatLng(latitude, longitude)
        this.originAddress = originAddress
        startRideRequest(destiny)
    }

    private fun onOriginError() {
        dismissLoading()
        showError(R.string.problema_autenticacao)
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    private fun openDialer(number: String, context: Context) {
        Log.d(TAG, "openDialer: number=$number")

        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$number")
        }

        startActivity(intent)
    }

    /**
     * A blank value is replaced by the msg_fale_conosco_invalida string before openEmailApp is
     * called.
     */
    private fun sendEmail(text: String, context: Context) {
        val email = if (text.isBlank()) {
            getString(R.string.msg_fale_conosco_invalida)
        } else {
            text
        }

        openEmailApp(email)
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URI, and
     * tryOpenPlayStore relies on that.
     */
    private fun openLink(url: String) {
        Log.d(TAG, "openLink: url=$url")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        startActivity(intent)
    }

    private fun openPlayStore() {
        runWithContext { tryOpenPlayStore(it) }
    }

    /**
     * The market: link is tried first; if no app takes it, the web store link for the same package
     * opens instead.
     */
    private fun tryOpenPlayStore(context: Context) {

        try {
            val uri = "market://details?id=${context.packageName}"
            openLink(uri)

        } catch (e: ActivityNotFoundException) {
            val uri = "https://play.google.com/store/apps/details?id=${context.packageName}"
            openLink(uri)
        }
    }

    /**
     * Bottom padding is the sheet height capped by ScreenUtils(this).heightPercent(0.66). Example:
     * a cap of 1320 with a 1500 px sheet gives 1320; a 900 px sheet gives 900.
     */
    private fun animateMapToLocation(point: LatLng) {
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(point, 17f)
        )

        val bottomSheet = binding.mainBottomSheet
        var bottomHeight = bottomSheet.height
        val maxHeight = ScreenUtils(this).heightPercent(0.66)

        if (bottomHeight > maxHeight) {
            bottomHeight = maxHeight
        }

        googleMap?.setPadding(0, 30, 0, bottomHeight)
    }

    /**
     * WRAP_CONTENT lets the sheet fit new content; the one-shot pre-draw listener then re-centers
     * on the origin once the new height is known, so the padding uses it.
     */
    private fun adjustBottomSheetHeight(sheet: FrameLayout) {
        sheet.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        sheet.requestLayout()

        OneShotPreDrawListener.add(sheet) {
            originLatLng?.let { animateToLocationWhenLoaded(it) }
        }
    }

    private fun pollDrivers() {
        // The Timer thread only launches the poll; the driver search runs on the IO dispatcher,
        // around the current origin when one is known.
        CoroutineScope(Dispatchers.IO).launch {
            originLatLng?.let { presenter.searchDriversOnline(it) }
        }
    }

    /**
     * Replaces any dialog in mainDialog; OK only closes it.
     */
    private fun showErrorDialog(title: Int, msgResId: Int, context: Context) {
        mainDialog?.dismiss()
        mainDialog = null

        mainDialog = ConfirmDialogBuilder(
            this, layoutInflater
        ).alert(
            title, getString(msgResId),
            R.string.ok_, onConfirm = { }
        ).show()
    }
}
