/*
 * Drives MainActivity, the home screen, and the PrivacyActivity it opens: the launcher saving a
 * profile, the home cards that need a validated network, the exit confirmation and the drawer's
 * items. Network capabilities are set on the shadow ConnectivityManager before the activity is
 * built. Billing is not available under Robolectric, so the purchase query and restore leave the
 * newest profile's nilavaram at "ilavasam". Started activities are read one per tap from the
 * activity's shadow queue.
 */
package com.jalvolix.baptismcommunion

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.activeandroid.query.Select
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The store listing address that the share text must end with and that the rate item must
     * open.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion"
    private fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
    /**
     * The !! fails if there is no profile. Each test builds MainActivity first, which saves one.
     */
    private fun newestStatus() = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!.nilavaram

    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun launcherStartsAndSavesFreeProfile() {
        // setup() runs create through resume, enough for the launcher to save its Profile row.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val newest = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        assertEquals("ilavasam", newest!!.nilavaram)
    }

    /**
     * Gives the active network exactly the listed capabilities: INTERNET alone is treated as no
     * connectivity, while INTERNET and VALIDATED together let the cards open.
     */
    private fun network(vararg capabilities: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val nc = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(nc).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, nc)
    }

    @Test
    fun homeOpensItsScreensAndAsksBeforeLeaving() {
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(text(R.string.premium), home.findViewById<TextView>(R.id.promotext).text.toString())
        // The native ad container is expected to hold no child view here.
        assertEquals(0, home.findViewById<FrameLayout>(R.id.native_ad_layout).childCount)
        // onResume's purchase query: billing is unavailable here, so nobody becomes premium
        assertEquals("ilavasam", newestStatus())
        // Each card maps to the screen it must start. The share card opens PremiumActivity.
        mapOf(
            R.id.createcard to SavedProfileActivity::class.java, R.id.savedcard to SavedCardsActivity::class.java,
            R.id.downloadscard to DownloadsActivity::class.java, R.id.sharecard to PremiumActivity::class.java
        ).forEach { (card, screen) ->
            home.findViewById<android.view.View>(card).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        // Back does not finish at once; it shows an AlertDialog asking whether to leave.
        home.onBackPressedDispatcher.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(text(R.string.doyouwanttoexit), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button closes the dialog and keeps the activity open.
        assertFalse(ask.isShowing || home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A second back press followed by the positive button finishes the activity.
        assertTrue(home.isFinishing)
    }

    @Test
    fun cardsWithoutValidatedNetworkOnlyToast() {
        network(NET_CAPABILITY_INTERNET)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (card in listOf(R.id.createcard, R.id.savedcard, R.id.downloadscard)) {
            // Resetting keeps a toast from the previous card from passing this check.
            ShadowToast.reset()
            home.findViewById<android.view.View>(card).performClick()
            assertEquals(text(R.string.noconnectivity), ShadowToast.getTextOfLatestToast())
            // Null means the card started no screen.
            assertNull(shadowOf(home).nextStartedActivity)
        }
    }

    @Test
    fun drawerItemsStartTheirScreensAndClose() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Each item is performed from an open drawer, the drawer must end up closed, and whatever
        // the item started, or null, is collected in item order.
        val started = listOf(R.id.restorepurchase, R.id.share, R.id.privacypolicy, R.id.feedback, R.id.rateus).map {
            drawer.openDrawer(GravityCompat.START, false)
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(it, 0)
            // Robolectric draws nothing: run the close animation's scroll steps by hand
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); drawer.computeScroll() }
            // Ten steps of 100 ms give the close animation a second to finish.
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            shadowOf(home).nextStartedActivity
        }
        // restore: the billing client answers unavailable, nothing starts and nothing changes
        assertNull(started[0])
        assertEquals("ilavasam", newestStatus())
        // Share and feedback are wrapped in chooser intents, so the real intent sits under
        // EXTRA_INTENT.
        val share = started[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(share.startsWith(text(R.string.sharecardmaker)) && share.endsWith(store))
        val mail = started[3].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mail goes to exactly one recipient.
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // Rate us opens the listing directly with ACTION_VIEW, without a chooser.
        assertEquals(Intent.ACTION_VIEW to store, started[4].action to started[4].dataString)

        assertEquals(PrivacyActivity::class.java.name, started[2].component!!.className)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, started[2]).setup().get()
        // PrivacyActivity's content view is a bare WebView, the first child of the content frame.
        val page = privacy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://privacy-policy.example/home", shadowOf(page).lastLoadedUrl)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The client shows the error description as it is
        // in a toast.
        shadowOf(page).webViewClient.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).lastLoadedUrl)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }
}
