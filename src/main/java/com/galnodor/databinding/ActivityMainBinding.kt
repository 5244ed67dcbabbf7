/*
 * Gives typed access to the views of two layouts: every view is looked up by id once, when the
 * binding is built, and is held in a field. ActivityMainBinding inflates the main layout and binds
 * the drawer content found inside it to a DrawerContentBinding. Both constructors are private, so
 * bindings come only from inflate and bind.
 */
package com.galnodor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.airbnb.lottie.LottieAnimationView
import com.galnodor.R
import com.google.android.material.card.MaterialCardView

/** View binding of activity_main.xml. */
class ActivityMainBinding private constructor(val rootLayout: CoordinatorLayout) {

    val mainBottomSheet: FrameLayout = rootLayout.findViewById(R.id.main_bottom_sheet)
    /**
     * Binds the drawer from the view with id nav_drawer inside the root, so drawer views are
     * searched only under it.
     */
    val navDrawer = DrawerContentBinding.bind(rootLayout.findViewById(R.id.nav_drawer))
    val btnMenu: View = rootLayout.findViewById(R.id.btn_menu)
    /**
     * The declared type picks findViewById's type parameter; a view of another class in the layout
     * makes construction fail with ClassCastException.
     */
    val fastRaceFab: Button = rootLayout.findViewById(R.id.fast_race_fab)
    val topInfoContainer: View = rootLayout.findViewById(R.id.top_info_container)
    val btnMyLocation: Button = rootLayout.findViewById(R.id.btn_my_location)
    val qrCodeTooltip: TextView = rootLayout.findViewById(R.id.qr_code_tooltip)
    val qrCodeRide: View = rootLayout.findViewById(R.id.qr_code_ride)
    /**
     * These views are only looked up here; showing or hiding them for airplane mode, mock location
     * or a lost connection is left to the screen that owns the binding.
     */
    val airplaneModeContainer: View = rootLayout.findViewById(R.id.airplane_mode_container)
    val errorAnimation: LottieAnimationView = rootLayout.findViewById(R.id.error_animation)
    val btnAirplaneSettings: View = rootLayout.findViewById(R.id.btn_airplane_settings)
    val mockLocationModeContainer: View = rootLayout.findViewById(R.id.mock_location_mode_container)
    val btnDeveloperSettings: View = rootLayout.findViewById(R.id.btn_developer_settings)
    val noInternetContainer: View = rootLayout.findViewById(R.id.no_internet_container)
    /**
     * cardConnection is typed as MaterialCardView, so card features can be used without a cast.
     */
    val cardConnection: MaterialCardView = rootLayout.findViewById(R.id.card_connection)
    val cardConnectionSuccess: View = rootLayout.findViewById(R.id.card_connection_success)
    val successAnimation: LottieAnimationView = rootLayout.findViewById(R.id.success_animation)
    val cardConnectionError: View = rootLayout.findViewById(R.id.card_connection_error)
    val connectionErrorAnimation: LottieAnimationView = rootLayout.findViewById(R.id.connection_error_animation)

    companion object {
        // Passing no parent with attachToRoot false returns the layout's own root unattached; the
        // cast fails if that root is not a CoordinatorLayout.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}

/** View binding of drawer_content.xml. */
class DrawerContentBinding private constructor(val root: View) {

    /**
     * Each lookup is limited to the view handed to bind, so these ids must exist under that view.
     */
    val navMenu: View = root.findViewById(R.id.nav_menu)
    val profilePhotoCard: View = root.findViewById(R.id.profile_photo_card)
    /**
     * profilePhoto and the TextView fields are typed so callers can set images and text directly.
     */
    val profilePhoto: ImageView = root.findViewById(R.id.profile_photo)
    val userName: TextView = root.findViewById(R.id.user_name)
    val userMessageHeader: View = root.findViewById(R.id.user_message_header)
    val userInfos: View = root.findViewById(R.id.user_infos)
    val userRating: TextView = root.findViewById(R.id.user_rating)
    val userPhone: TextView = root.findViewById(R.id.user_phone)
    val menuUserOn: View = root.findViewById(R.id.menu_user_on)
    val menuUserOff: View = root.findViewById(R.id.menu_user_off)
    val btnActionLogin: View = root.findViewById(R.id.btn_action_login)
    val btnActionSettings: View = root.findViewById(R.id.btn_action_settings)
    val btnActionRideHistory: View = root.findViewById(R.id.btn_action_ride_history)
    val btnActionMyScheduledRides: View = root.findViewById(R.id.btn_action_my_scheduled_rides)
    val btnActionRetrospective: View = root.findViewById(R.id.btn_action_retrospective)
    val btnActionNotifications: View = root.findViewById(R.id.btn_action_notifications)
    val btnActionWallet: View = root.findViewById(R.id.btn_action_wallet)
    val btnActionInvite: View = root.findViewById(R.id.btn_action_invite)
    val btnActionCoupons: View = root.findViewById(R.id.btn_action_coupons)
    val btnActionDrivers: View = root.findViewById(R.id.btn_action_drivers)
    val btnActionContactOn: View = root.findViewById(R.id.btn_action_contact_on)
    val btnActionLogout: View = root.findViewById(R.id.btn_action_logout)
    val btnActionSupport: View = root.findViewById(R.id.btn_action_support)
    val btnActionHelp: View = root.findViewById(R.id.btn_action_help)
    val btnActionRateApp: View = root.findViewById(R.id.btn_action_rate_app)
    val btnActionContact: View = root.findViewById(R.id.btn_action_contact)
    val btnActionContactWhatsapp: View = root.findViewById(R.id.btn_action_contact_whatsapp)
    val btnFacebook: View = root.findViewById(R.id.btn_facebook)
    val btnInstagram: View = root.findViewById(R.id.btn_instagram)
    /**
     * appVersion is a TextView; its text is set by whoever uses the binding.
     */
    val appVersion: TextView = root.findViewById(R.id.app_version)

    companion object {
        // Unlike inflate, bind wraps a view that already exists and inflates nothing.
        fun bind(root: View) = DrawerContentBinding(root)
    }
}
