/*
 * Exercises the main screen's navigation drawer: opening and closing it, the header and entries
 * for signed-in and signed-out users, the screen each entry starts, and the sign-out flow. Tests
 * that need a user call login before launching and then use loggedIn, which waits for the
 * signed-in header because it does not show at once. setConfig switches entries such as the
 * contact button, the invite target and the support mail. Some tests change it mid-test to cover
 * the other branch on the same running screen.
 */
package com.galnodor

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.drivers.DriverActivity
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.historic.RideHistoryActivity
import com.galnodor.ui.notification.NotificationsActivity
import com.galnodor.ui.retrospective.RetrospectiveActivity
import com.galnodor.ui.schedule.RideScheduleActivity
import com.galnodor.ui.settings.SettingsActivity
import com.galnodor.ui.share.ShareActivity
import com.galnodor.ui.wallet.WalletActivity
import com.parse.ParseUser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DrawerTest : AppTest() {

    /**
     * Launches the screen and waits for the signed-in header, so that later checks don't read the
     * header before the user has loaded.
     */
    private fun loggedIn() = launch().get().also { activity ->
        waitUntil { visible(activity, R.id.menu_user_on) }
    }

    @Test
    fun menuButtonMovesTheDrawerOnScreenAndCloseButtonOff() {
        val activity = launch().get()
        val menu = activity.findViewById<View>(R.id.nav_menu)
        click(activity, R.id.btn_menu)
        // One second of looper time lets the slide finish. Open means translationX is 0, and
        // closed means the menu is shifted left by its own width, for example -1080 for a menu
        // 1080 pixels wide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, menu.translationX)
        val drawer = activity.findViewById<View>(R.id.nav_drawer)
        // The drawer must have a higher z than every sibling so nothing is drawn over it.
        assertTrue((drawer.parent as ViewGroup).children.all { it === drawer || it.z < drawer.z })
        click(activity, R.id.btn_close_menu)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(-menu.width.toFloat(), menu.translationX)
    }

    @Test
    fun loggedInHeaderAndEntriesFollowTheUserAndSettings() {
        login()
        val activity = loggedIn()
        assertEquals("Maria Souza", text(activity, R.id.user_name))
        // The expectation uses the default locale, the same way the screen formats it, so 4.876
        // rounds to "4.88" or "4,88" depending on the locale.
        assertEquals(String.format("%.2f", 4.876f), text(activity, R.id.user_rating))
        assertEquals("+55 11 91234-5678", text(activity, R.id.user_phone))
        assertFalse(visible(activity, R.id.menu_user_off))
        assertTrue(visible(activity, R.id.btn_action_drivers))
        assertEquals("3.24.16", text(activity, R.id.app_version))
        // The social and contact entries follow the config: one social link is shown and one is
        // hidden, and the chat contact replaces the phone contact.
        assertTrue(visible(activity, R.id.btn_facebook))
        assertFalse(visible(activity, R.id.btn_instagram))
        assertTrue(visible(activity, R.id.btn_action_contact_whatsapp))
        assertFalse(visible(activity, R.id.btn_action_contact))
    }

    @Test
    fun loggedOutHeaderOffersLogin() {
        // With the chat contact turned off, a signed-out user gets the plain contact entry
        // instead.
        setConfig("whatsappContact" to false)
        val activity = launch().get()
        // With nobody signed in, the name field holds the sign-in prompt text, so waiting for that
        // text marks the signed-out state.
        waitUntil { text(activity, R.id.user_name) == app.getString(R.string.msg_sair) }
        assertTrue(visible(activity, R.id.menu_user_off))
        assertTrue(visible(activity, R.id.user_message_header))
        assertTrue(visible(activity, R.id.btn_action_contact))
        assertFalse(visible(activity, R.id.btn_action_contact_whatsapp))
        click(activity, R.id.btn_action_login)
        assertEquals(LoginActivity::class.java.name, waitForStarted(activity).component!!.className)
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        login()
        val activity = loggedIn()
        // Each entry is clicked in turn on the same activity, and each click must start exactly
        // the screen it is mapped to.
        mapOf(
            R.id.btn_action_settings to SettingsActivity::class.java,
            R.id.btn_action_ride_history to RideHistoryActivity::class.java,
            R.id.btn_action_my_scheduled_rides to RideScheduleActivity::class.java,
            R.id.btn_action_retrospective to RetrospectiveActivity::class.java,
            R.id.btn_action_notifications to NotificationsActivity::class.java,
            R.id.btn_action_coupons to CouponsActivity::class.java,
            R.id.btn_action_drivers to DriverActivity::class.java
        ).forEach { (button, screen) ->
            click(activity, button)
            assertEquals(screen.name, waitForStarted(activity).component!!.className)
        }
    }

    @Test
    fun walletGetsTheOriginOnceKnown() {
        val activity = launch().get()
        // The wallet is opened only after the origin's street shows, because the origin's latitude
        // is passed to it as "lat".
        originTitle(map(activity), "Avenida Paulista")
        click(activity, R.id.btn_action_wallet)
        val wallet = waitForStarted(activity)
        assertEquals(WalletActivity::class.java.name, wallet.component!!.className)
        assertEquals(PAULISTA_LAT, wallet.getDoubleExtra("lat", 0.0), 1e-9)
    }

    @Test
    fun inviteOpensShareScreenWithCashbackElseSharesText() {
        login()
        val activity = loggedIn()
        click(activity, R.id.btn_action_invite)
        assertEquals(ShareActivity::class.java.name, waitForStarted(activity).component!!.className)
        // Turning cashback off mid-test switches the same button from the share screen to a plain
        // ACTION_SEND text share.
        setConfig("isCashbackEnabled" to false)
        click(activity, R.id.btn_action_invite)
        val share = waitForStarted(activity)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Galnodor"))
    }

    @Test
    fun supportMailsAndContactUsesWhatsAppOrDialerOrSaysEmpty() {
        val activity = launch().get()
        click(activity, R.id.btn_action_support)
        assertEquals("mailto:suporte@galnodor.com.br", waitForStarted(activity).dataString)
        waitUntil { visible(activity, R.id.btn_action_contact_whatsapp) }
        click(activity, R.id.btn_action_contact_whatsapp)
        assertEquals("https://wa.me/5511988887777", waitForStarted(activity).dataString)
        // With isPromoCodeValid false, the same contact button dials the number instead of opening
        // the chat link.
        setConfig("isPromoCodeValid" to false)
        click(activity, R.id.btn_action_contact_whatsapp)
        assertEquals("tel:+55 11 98888-7777", waitForStarted(activity).dataString)
        // With referralCode empty, support starts nothing and shows the empty-data toast.
        setConfig("referralCode" to "")
        click(activity, R.id.btn_action_support)
        assertEquals(app.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutConfirmsThenLogsOutToLoginAndCancelLeavesTheScreenUsable() {
        login()
        val token = ParseUser.getCurrentUser().sessionToken
        val activity = loggedIn()
        click(activity, R.id.btn_action_logout)
        // Cancelling through the negative button and then a back press on any dialog still open
        // must leave no dialog showing.
        waitForDialog(R.string.vc_tem_certeza_que_deseja_sair_).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.onBackPressed() }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        click(activity, R.id.btn_action_logout)
        // Confirming must open login, clear Parse's current user, make the backend refuse the old
        // token and switch the header to signed-out.
        waitForDialog(R.string.vc_tem_certeza_que_deseja_sair_).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, waitForStarted(activity).component!!.className)
        assertNull(ParseUser.getCurrentUser())
        assertFalse(backendAccepts(token))
        assertTrue(visible(activity, R.id.menu_user_off))
    }
}
