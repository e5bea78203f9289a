/*
 * Robolectric tests of the three premium screens and of MainActivity's purchase handling, run
 * where no billing service answers. Results are read from screen texts, from toasts and from
 * newestStatus, the nilavaram value of the Profile row with the highest id. The screens map drives
 * the first two tests over every premium screen, pairing each with the activity its close button
 * must start. Test purchases are Play-format JSON with a fixed signature string. They are given to
 * each screen's public HandlePurchase method through reflection, or to MainActivity directly,
 * while a cancel goes in through the private purchasesUpdatedListener field.
 */
package com.jalvolix.baptismcommunion

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.activeandroid.query.Select
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
    /**
     * Ordering by id descending makes the last saved row win, and the !! fails the test with
     * NullPointerException when the query yields null.
     */
    private fun newestStatus() = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!.nilavaram

    /** A purchase in Play's JSON format (purchaseState 0 purchased, 4 pending); there is no key here to accept its signature. */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.jalvolix.baptismcommunion","productId":"baptism_lifetime_premium",""" +
            """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"token"}""", "c2lnbmF0dXJl"
    )

    private val screens = mapOf(
        PremiumActivity::class.java to MainActivity::class.java,
        TemplatePremiumActivity::class.java to TemplateChooserActivity::class.java,
        TemplateBaptismPremiumActivity::class.java to TemplateBaptismChooserActivity::class.java
    )

    @Test
    fun premiumScreensFromHomeBuyRestoreAndClose() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.sharecard).performClick()
        // This is the intent started by the home screen's sharecard click. PremiumActivity is
        // built from it so it opens as it does from home, while the other two screens get a plain
        // explicit intent.
        val toPremium = shadowOf(home).nextStartedActivity
        screens.forEach { (screen, back) ->
            val intent = if (screen == PremiumActivity::class.java) toPremium else Intent(home, screen)
            val premium: Activity = Robolectric.buildActivity(screen, intent).setup().get()
            // billing is unavailable here: no price, the buy button launches nothing, restore finds nothing
            assertEquals("", premium.findViewById<TextView>(R.id.pricedisplaytext).text.toString())
            premium.findViewById<android.view.View>(R.id.purchasebutton).performClick()
            premium.findViewById<android.view.View>(R.id.restorepurchaselink).performClick()
            // nextStartedActivity removes what it returns, so null here means neither the buy
            // click nor the restore click started any activity.
            assertNull(shadowOf(premium).nextStartedActivity)
            assertEquals(text(R.string.premium), premium.findViewById<TextView>(R.id.statustv).text.toString())
            assertEquals("ilavasam", newestStatus())

            premium.findViewById<android.view.View>(R.id.closebutton).performClick()
            val closed = shadowOf(premium).nextStartedActivity
            assertEquals(back.name, closed.component!!.className)
            if (back == MainActivity::class.java) {
                // Only the way back to MainActivity must clear the task and start a new one; the
                // two chooser screens are checked by class alone.
                assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, closed.flags)
            }
            assertTrue(premium.isFinishing)
        }
    }

    @Test
    fun purchaseCountsOnlyWithAcceptedSignature() {
        for (screen in screens.keys) {
            // the newest profile as ProfileActivity saves it: no status yet
            Profile(name = "Anna").save()
            val premium = Robolectric.buildActivity(screen).setup().get()
            val status = premium.findViewById<TextView>(R.id.statustv)
            // HandlePurchase is looked up by name on each class, and getMethod sees only public
            // methods, so this fails if it is renamed or made non-public.
            val handlePurchase = screen.getMethod("HandlePurchase", Purchase::class.java)
            handlePurchase.invoke(premium, purchase(4))
            assertEquals(text(R.string.pendingpurchase), status.text.toString())
            assertEquals("", newestStatus())
            handlePurchase.invoke(premium, purchase(0))
            assertEquals("ilavasam", newestStatus())

            // The listener is a private field read by reflection. It is called with a cancel code
            // and a null purchase list.
            val listener = screen.getDeclaredField("purchasesUpdatedListener").apply { isAccessible = true }
            (listener.get(premium) as PurchasesUpdatedListener).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null
            )
            assertEquals(text(R.string.usercancelled), status.text.toString())
        }
    }

    @Test
    fun homeRefusesUnverifiedPurchaseAndTellsOfPending() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On the home screen the results come as toasts, and neither purchase moves the newest
        // status away from ilavasam.
        home.HandlePurchase(purchase(0))
        assertEquals(text(R.string.invalidpurchase), ShadowToast.getTextOfLatestToast())
        assertEquals("ilavasam", newestStatus())
        home.HandlePurchase(purchase(4))
        assertEquals(text(R.string.pendingpurchase), ShadowToast.getTextOfLatestToast())
        assertEquals("ilavasam", newestStatus())
    }

    @Test
    fun homeOpenedPremiumClosesAfterTheQueryEndsPremium() {
        Profile().apply { nilavaram = "kaasu" }.save()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // the premium start: no ad; the purchase query finds nothing here and ends premium
        assertEquals(text(R.string.downloadshare), home.get().findViewById<TextView>(R.id.promotext).text.toString())
        assertEquals("ilavasam", newestStatus())
        // Runs the rest of the lifecycle so teardown also happens with this state.
        home.pause().stop().destroy()
    }
}
