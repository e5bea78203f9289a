/*
 * Runs the app's home screen, with a navigation drawer, four action cards, a promotion banner and
 * the in-app purchase flow. onCreate loads or creates the newest Profile row, and that row's
 * nilavaram value picks which banner shows and whether a native ad loads. Card clicks start other
 * activities, and some of them first need a validated internet connection. Purchase results reach
 * HandlePurchase or restorePurchases, which write nilavaram back to the same profile, so profile
 * must be set in onCreate before any billing callback runs. queryPurchases runs again on every
 * resume, and onDestroy releases the ad loader and the billing connection.
 */
package com.jalvolix.baptismcommunion

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Also handles drawer item clicks itself, which is why onCreate registers this object with the
 * NavigationView.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * The four home cards; each one is looked up once in onCreate and given its own click listener
     * there.
     */
    private var createcard: CardView? = null
    private var savedcard: CardView? = null
    private var downloadscard: CardView? = null
    private var sharecard: CardView? = null

    /**
     * Holds the value read from the "baprofiledata" preferences under "baprofilecreatedstatus",
     * with "" when that key has never been written.
     */
    private var profilecreated: String? = null
    /**
     * A copy of profile.nilavaram that onCreate uses only to decide whether a new Profile row must
     * be created.
     */
    var displaypremiumstatus: String? = null

    // Billing Client
    var billingClient: BillingClient? = null

    /**
     * Points at the "baprofiledata" preferences file and is fetched again in both onCreate and
     * onResume.
     */
    var mSharedPreferences: SharedPreferences? = null

    /**
     * After onCreate this is non-null on both branches, and the billing callbacks rely on that
     * through their profile!! calls.
     */
    private var profile: Profile? = null
    private var promotext: TextView? = null
    private var promoimage: ImageView? = null

    // Native AD
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * Holds the last ad delivered to the loader, so it can be destroyed before a newer ad replaces
     * it and again in onDestroy.
     */
    private var nativeAd : MaxAd? = null
    /**
     * Created once in onCreate and passed to every loadAd call as the view to render into.
     */
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * The container in the layout whose children are swapped for each newly loaded ad.
     */
    private lateinit var nativeAdLayout: FrameLayout
    
    /**
     * The steps run in order: SDKs and the billing client first, then the drawer, then the profile
     * lookup, which must finish before the status check picks the banner and the ad setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Hides the status bar for this window.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The ad SDKs are set up here, before any loader is built further down.
        AudienceNetworkAds.initialize(this) // FaceBook

        // AppLovin
        AppLovinSdk.getInstance(this).setMediationProvider("max")
        // purchasesUpdatedListener is declared further down, but property initialisers run when
        // the activity is constructed, so it is already set when the builder below receives it.
        AppLovinSdk.initializeSdk(this)

        // Billing Client
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()

        // On Back Pressed: ask before exiting
        onBackPressedDispatcher.addCallback(this) {
            // Back presses never close the screen directly; they open a dialog that can't be
            // dismissed without choosing Yes or No.
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage(R.string.doyouwanttoexit).setCancelable(false)
                .setPositiveButton(R.string.yes) { dialog: DialogInterface?, id: Int ->
                    finishAffinity()
                    // finishAffinity already finishes this task's activities, and this call also
                    // finishes this one explicitly.
                    finish()
                }
                .setNegativeButton(
                    R.string.no,
                    DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->
                        dialog.cancel()
                    })
            // Create the AlertDialog object and show it
            val alertdialog = builder.create()
            alertdialog.show()
        }
        // The toolbar must become the action bar before the drawer toggle below is attached to it.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Navigation Drawer Items
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)


        // Show navigation drawer icon
        val toggle = ActionBarDrawerToggle(
            this@MainActivity,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // Draws the drawer icon to match the drawer's current open or closed state.
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // Drawer clicks are routed to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this)

        // Fetch Premium Status From Database
        try {
            // Takes the row with the highest id. If the table is empty, executeSingle yields null,
            // the !! throws, and the catch leaves displaypremiumstatus null.
            val profileId : Long = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!.id

            // Loads that same row again by its id.
            profile = Select().from(Profile::class.java).where("id = ?", profileId)
                .executeSingle()

            displaypremiumstatus = profile?.nilavaram
        }
        catch (ignore: Exception){
        }

        // A null or empty status leads to a new row. For example, on a first launch with no rows,
        // the status is null, a Profile with "ilavasam" is saved and the status becomes
        // "ilavasam".
        if (TextUtils.isEmpty(displaypremiumstatus)) {
            val profile1 = Profile()
            profile = profile1
            profile1.nilavaram = "ilavasam"
            profile1.save()
            displaypremiumstatus = profile1.nilavaram
        }
        else {
            // The lookup above succeeded to reach this branch, so the newest row exists and the !!
            // holds here.
            val profileId : Long = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!.id

            profile = Select().from(Profile::class.java).where("id = ?", profileId)
                .executeSingle()

            displaypremiumstatus = profile?.nilavaram
        }


        // Keeps the preferences handle so profilecreated can be read right away.
        mSharedPreferences = getSharedPreferences("baprofiledata", MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("baprofilecreatedstatus", "")

        createcard = findViewById(R.id.createcard)
        savedcard = findViewById(R.id.savedcard)
        downloadscard = findViewById(R.id.downloadscard)
        sharecard = findViewById(R.id.sharecard)
        promotext = findViewById(R.id.promotext)
        promoimage = findViewById(R.id.promoimage)

        // The premium state is fixed here at creation. Only the non-"kaasu" branch sets up
        // nativeAdLoader, so onDestroy releases it only when it was initialised, because the
        // lateinit fields stay uninitialised for "kaasu" users.
        if (profile?.nilavaram != "kaasu") {
            // Users without "kaasu" see the premium promotion and get a native ad.
            val pText = getString(R.string.premium)
            promotext?.text = pText
            Picasso.get()
                .load(R.drawable.premiumcrownicon)
                .into(promoimage)

            // Load native ad on non premium users
            nativeAdLayout = findViewById(R.id.native_ad_layout)

            // Maps each part of the ad to a view id inside native_custom_ad_view.
            val binder =
                MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setAdvertiserTextViewId(R.id.advertiser_textView)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.ad_options_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build()

            // This single view is passed to loadAd and later comes back in onNativeAdLoaded.
            nativeAdView = MaxNativeAdView( binder, this)

            // Create a native ad loader
            nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", this)

            // The listener reads and writes the nativeAd field, so only one loaded ad is kept at a
            // time.
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                // The nativeAdView parameter hides the field of the same name, so the view added
                // below is the one the SDK hands to this callback.
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Cleanup any pre-existing native ad to prevent memory leaks.
                    nativeAd?.let { nativeAd ->
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    // removeAllViews runs first, so the layout never holds two ad views.
                    nativeAdLayout.addView(nativeAdView)
                }

                // A failed load changes nothing, so the layout keeps whatever it showed before.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Optional click callback
                }
            })
            // Starts the first load; the result arrives later through the listener above.
            nativeAdLoader.loadAd(nativeAdView)

        } else {
            // For "kaasu" users the banner promotes sharing and no ad loader is created.
            val pText = getString(R.string.downloadshare)
            promotext?.text = pText
            Picasso.get()
                .load(R.drawable.sharehomeicon)
                .into(promoimage)
        }


        // Create Card
        createcard?.setOnClickListener {
            // This card and the next two all check for a validated internet connection and show a
            // toast instead of navigating when it is missing.
            val context: Context = this@MainActivity
            val isOnline: Boolean = isInternetAvailable(context)

            if (isOnline) {

                // Opens SavedProfileActivity.
                val intent = Intent(context, SavedProfileActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Saved Profiles
        savedcard?.setOnClickListener {
            val context: Context = this@MainActivity
            val isOnline: Boolean = isInternetAvailable(context)
            if (isOnline) {
                // Opens SavedCardsActivity under the same connectivity check.
                val intent = Intent(context, SavedCardsActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }


        // Downloads
        downloadscard?.setOnClickListener {
            val context: Context = this@MainActivity
            val isOnline: Boolean = isInternetAvailable(context)
            if (isOnline) {
                // Opens DownloadsActivity under the same connectivity check.
                val intent = Intent(context, DownloadsActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Share
        sharecard?.setOnClickListener {
            // Reads the live profile, so a status written by billing after onCreate changes where
            // this card goes, even though the banner stays as onCreate set it.
            if (profile?.nilavaram != "kaasu") {
                val intent = Intent(this@MainActivity, PremiumActivity::class.java)
                startActivity(intent)
            } else {
                // trimIndent strips the shared indent, leaving the share text, a blank line and
                // the store link.
                val shareMessage = """
                            ${resources.getString(R.string.sharecardmaker)}
                            
                            https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion
                            """.trimIndent()
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.sidebar_shareourapp)
                    )
                )
            }
        }

    }


    /**
     * Has no cases of its own, so every item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * After any branch, including ids with no case, the drawer closes and true is returned, so
     * every click counts as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Users who already have "kaasu" get a toast instead of a restore.
            R.id.restorepurchase -> {
                if (profile?.nilavaram != "kaasu") {
                    restorePurchases()
                }
                else {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.youarepremiumuser,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Builds the same share message as the share card in onCreate.
            R.id.share -> {
                val shareMessage = """
                        ${resources.getString(R.string.sharecardmaker)}
                        
                        https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion
                        """.trimIndent()
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.sidebar_shareourapp)
                    )
                )
            }

            // Opens the in-app privacy screen.
            R.id.privacypolicy -> {
                val i1 =
                    Intent(this@MainActivity, PrivacyActivity::class.java)
                startActivity(i1)
            }

            // Sends through a chooser, so any app that accepts this MIME type can handle it.
            R.id.feedback -> {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/email"
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf<String>("feedback@mail.example")
                )
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Baptism Card Feedback")
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        resources.getString(R.string.sidebar_feedback)
                    )
                )
            }

            // Opens the app's store listing in whatever app handles the URL.
            R.id.rateus -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion")
                startActivity(intent)

            }
        }
        // Every handled item closes the drawer.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    // Billing Start

    // Async Billing Client
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // Reached only when the code is OK and the list is non-null; each purchase is
                // handled on its own.
                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // Each remaining code listed here has its own toast, and any other code shows
                // nothing.
                Toast.makeText(this@MainActivity, R.string.alreadyboughtpremium, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                Toast.makeText(this@MainActivity, R.string.featurenotsupported, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                Toast.makeText(this@MainActivity, R.string.billingunavailable, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this@MainActivity, R.string.usercancelled, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                Toast.makeText(this@MainActivity, R.string.developererror, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                Toast.makeText(this@MainActivity, R.string.itemunavailable, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                Toast.makeText(this@MainActivity, R.string.networkerror, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Toast.makeText(this@MainActivity, R.string.servicedisconnected, Toast.LENGTH_LONG)
                    .show()
            }
        }

    // Handle Purchase
     fun HandlePurchase(purchase: Purchase) {
        // Only PURCHASED can change the stored status; PENDING and UNSPECIFIED_STATE only show a
        // toast.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            val jsonpurchase = purchase.originalJson
            // The signature is checked against the raw order JSON exactly as the store returned
            // it.
            val signature = purchase.signature

            // Verify Valid Signature
            val isvalidpurchase = verfiyValidSignature(jsonpurchase, signature)
            // A failed check resets the status to "ilavasam" and returns before any
            // acknowledgement.
            if (!isvalidpurchase) {
                Toast.makeText(this, R.string.invalidpurchase, Toast.LENGTH_LONG).show()
                profile!!.nilavaram = "ilavasam"
                profile!!.save()
                return
            }

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged) {
                // The status becomes "kaasu" only when the acknowledgement comes back OK, so a
                // failed acknowledgement leaves the status as it was.
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
                // The callback runs after the acknowledgement call completes, not inline.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        profile!!.nilavaram = "kaasu"
                        profile!!.save()
                        Toast.makeText(
                            this@MainActivity,
                            R.string.premiumactivated,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                // Grant entitlement to the user.
                profile!!.nilavaram = "kaasu"
                // An already acknowledged purchase is granted at once, with no further call to the
                // store.
                profile!!.save()
                Toast.makeText(this, R.string.alreadyboughtpremium, Toast.LENGTH_LONG).show()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Tell the user that the purchase is still pending.
            Toast.makeText(this, R.string.pendingpurchase, Toast.LENGTH_LONG).show()
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // A purchase in this state changes nothing and only shows a toast.
            Toast.makeText(this, R.string.unspecifiedpurchase, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delegates to Security.verifyPurchase; any exception it throws counts as an invalid purchase.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }
    }

    // Restore Purchases
    private fun restorePurchases() {
         // Replaces the field with a new client, so queryPurchases and establishConnection use
         // this one from now on; its update listener has an empty body, so updates arriving
         // through it never reach HandlePurchase.
         val finalBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener{ billingResult, list -> }.build()

         billingClient = finalBillingClient
        // The connection is asynchronous, and all of the work happens in the setup callback.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingResponseCode.OK) {
                    // Queries one-time products only, and only after setup reports OK.
                    finalBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    )
                    { result: BillingResult, list: MutableList<Purchase> ->
                        if (result.responseCode == BillingResponseCode.OK) {
                            // The result is true if at least one purchase is both PURCHASED and
                            // correctly signed. For example, a list of [PENDING, valid PURCHASED]
                            // gives true.
                            val hasValidPurchase = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                        verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            // Restarting with this activity's own intent makes onCreate read
                            // "kaasu" again, so the share banner shows and no ad loads.
                            if (hasValidPurchase) {
                                profile!!.nilavaram = "kaasu"
                                profile!!.save()
                                finish()
                                startActivity(intent)
                            }
                            else {
                                // No qualifying purchase resets the status to "ilavasam".
                                profile!!.nilavaram = "ilavasam"
                                profile!!.save()
                                val message = getString(R.string.nopurchasefound)
                                // Goes through UpdateToast, which posts the toast with
                                // runOnUiThread.
                                UpdateToast(message)
                            }
                        }
                    }
                }
            }

            // Only reconnects; the restore query is not sent again.
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }
        })
    }

    /**
     * Does nothing when the client is already ready. On the first resume after onCreate the client
     * was never connected, so this connects and then queries.
     */
    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The query is sent whatever response code the setup returned.
                    billingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ) { result, list ->
                        if (result.responseCode == BillingResponseCode.OK) {
                            // Only an OK result passes purchases to HandlePurchase.
                            for (purchase in list) {
                                for (i in list.indices) {
                                    HandlePurchase(purchase)
                                }
                            }
                        }

                        // Sits outside the OK check, so an empty list resets the status whatever
                        // the response code; a non-empty list with a non-OK code changes nothing.
                        if (list.isEmpty()) {
                            profile!!.nilavaram = "ilavasam"
                            profile!!.save()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    establishConnection()
                }
            })
        }
    }

    private fun UpdateToast(s: String) {
        // Posts to the main thread so callers on other threads can show a toast.
        runOnUiThread { Toast.makeText(this@MainActivity, s, Toast.LENGTH_LONG).show() }
    }

    // Launch premium screen once a day
    private fun launchAppOnceaDay() {
        // Uses its own preferences file, separate from "baprofiledata".
        val prefs = getSharedPreferences("launchonceaday", MODE_PRIVATE)

        // Today's date
        val formatDate = SimpleDateFormat("yyyyMMdd")
        // Formats today as an eight-digit year, month and day string.
        val currentDate = formatDate.format(Date())

        val date = prefs.getString("LAST_LAUNCH_DATE", "nodate")
        // Compares by containment. The default "nodate" never contains the digits, so the first
        // call always opens the premium screen, and a second call on the same day opens nothing.
        val isPremium = currentDate in date!!
        if (!isPremium) {
            val editor = prefs.edit()
            editor.putString("LAST_LAUNCH_DATE", currentDate)
            editor.apply()
            // The date is stored before the activity starts, so any further call on the same day
            // returns at the check above.
            val purchaseintent = Intent(this@MainActivity, PremiumActivity::class.java)
            startActivity(purchaseintent)
        }
    }

    // Reconnect the billing client after a disconnect
    private fun establishConnection() {
        // Each disconnect starts another connection attempt, and the setup result is not checked.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }
        })
    }
    /**
     * Needs both INTERNET and VALIDATED, so a network that claims internet access but has not been
     * validated, such as one behind a sign-in page, returns false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        if (network == null) {
            return false
        }
        // A network with no capabilities record also counts as offline.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    }

    /**
     * Runs queryPurchases on every resume and then reads the profile preference again.
     */
    override fun onResume() {
        super.onResume()
        queryPurchases()

        mSharedPreferences = getSharedPreferences("baprofiledata", MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("baprofilecreatedstatus", "")

    }

    // Destroying Native Ad Lifecycle
    override fun onDestroy() {
        // nativeAdLoader is lateinit and only initialised when onCreate saw a non-"kaasu" user; the
        // status may have changed since, so the loader itself is checked.
        if (::nativeAdLoader.isInitialized) {
            // The ad held in nativeAd is destroyed before the loader itself.
            nativeAd?.let { nativeAdLoader.destroy(it) }
            nativeAdLoader.destroy()
        }
       // billingClient may hold the client made by restorePurchases, and that client is the one
       // ended here.
       billingClient?.endConnection() // End the billing connection
        super.onDestroy()
    }

    /**
     * Returns true without inflating a menu, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
