/*
 * Shows a purchase screen for one lifetime in-app product and records the outcome on the newest
 * Profile row. onCreate loads that row, builds the BillingClient and starts getPrice, which fills
 * the price label. PurchaseButtonClick launches the store flow, and its results come back through
 * purchasesUpdatedListener into HandlePurchase. onResume (via queryPurchases) and restorePurchases
 * check existing purchases again. Each path writes "kaasu" or "ilavasam" to profile.nilavaram,
 * saves the row and reports in statustextview.
 */
package com.jalvolix.baptismcommunion

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executors

class TemplateBaptismPremiumActivity : AppCompatActivity() {
    /**
     * Created in onCreate and replaced by restorePurchases; onDestroy ends whichever client is
     * held at that time.
     */
    private var billingClient: BillingClient? = null
    private var purchasebutton: Button? = null
    private var pricedisplay: TextView? = null
    private var statustextview: TextView? = null
    private var closebutton: ImageView? = null
    private var restorepurchaselink: TextView? = null
    /**
     * Last formatted price returned by the details query in getPrice; it is read by the UI-thread
     * block that builds the label.
     */
    var myprice: String? = null
    /**
     * Loaded once in onCreate; every purchase path writes nilavaram on this instance and saves it.
     */
    var profile: Profile? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        restorepurchaselink = findViewById(R.id.restorepurchaselink)
        // Gets the row with the highest id and then loads it again by that id, so at least one
        // Profile row must exist before this screen opens.
        val profiles = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        val id = profiles.id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        // purchasesUpdatedListener is a property initializer, so it already exists here even
        // though it is declared below onCreate.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()
        getPrice()
        // The callback is registered disabled, so its empty body never runs and back presses keep
        // their default handling.
        onBackPressedDispatcher.addCallback(this, false) { }
        purchasebutton?.setOnClickListener { view -> PurchaseButtonClick(view) }
        // Opens the chooser screen and finishes this one, so going back from the chooser does not
        // return here.
        closebutton?.setOnClickListener {
            startActivity(
                Intent(
                    this@TemplateBaptismPremiumActivity,
                    TemplateBaptismChooserActivity::class.java
                )
            )
            finish()
        }
        restorepurchaselink?.setOnClickListener { restorePurchases() }
    }

    /**
     * Connects the client and, only when setup returns OK, asks for details of the single INAPP
     * product so its price can be shown.
     */
    private fun getPrice() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // The query is built and sent from a new single-thread executor, not from the
                    // setup callback itself.
                    val service = Executors.newSingleThreadExecutor()
                    service.execute {
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                .setProductList( ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("baptism_lifetime_premium")
                                        .setProductType(
                                            BillingClient.ProductType.INAPP
                                        )
                                        .build()
                                )).build()

                        billingClient!!.queryProductDetailsAsync(
                            queryProductDetailsParams
                        ) { billingResult: BillingResult?, productDetailsList:

                        MutableList<ProductDetails> ->
                            for (productDetails in productDetailsList) {
                                val productDetailsParamsList =
                                    ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)

                                            .build()
                                    )

                                // formattedPrice exists only for one-time offers; if it is absent,
                                // myprice is null and the template below writes the word null.
                                myprice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                                runOnUiThread {
                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }

                                    // Example: a formattedPrice of "€2.99" gives "€2.99 " followed
                                    // by the R.string.only text.
                                    val finalprice = "$myprice ${(getString(R.string.only))}"
                                    pricedisplay!!.text = finalprice
                                }
                            }
                        }
                    }
                }
            }

            // Reconnects once with a listener that ignores its result, so a reconnect here does
            // not query the price again.
            override fun onBillingServiceDisconnected() {
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {}
                    override fun onBillingServiceDisconnected() {}
                })
            }
        })
    }

    /**
     * Receives the result of each launched billing flow. On OK with a list, every purchase goes to
     * HandlePurchase. The listed error codes each set their own status message, and any other
     * code, such as ERROR or SERVICE_UNAVAILABLE, leaves the status text unchanged.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: List<Purchase?>? ->
            if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
                for (purchase in list) {
                    HandlePurchase(purchase!!)
                }

            } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                statustextview!!.text = getString(R.string.alreadyboughtpremium)
            } else if (billingResult.responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                statustextview!!.text = getString(R.string.featurenotsupported)
            } else if (billingResult.responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.billingunavailable)
            } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                statustextview!!.text = getString(R.string.usercancelled)
            } else if (billingResult.responseCode == BillingResponseCode.DEVELOPER_ERROR) {
                statustextview!!.text = getString(R.string.developererror)
            } else if (billingResult.responseCode == BillingResponseCode.ITEM_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.itemunavailable)
            } else if (billingResult.responseCode == BillingResponseCode.NETWORK_ERROR) {
                statustextview!!.text = getString(R.string.networkerror)
            } else if (billingResult.responseCode == BillingResponseCode.SERVICE_DISCONNECTED) {
                statustextview!!.text = getString(R.string.servicedisconnected)
            }
        }


    /**
     * Shared by the purchase listener and queryPurchases. A PURCHASED purchase must pass the
     * signature check and then be acknowledged before the profile is marked "kaasu". PENDING and
     * UNSPECIFIED_STATE only change the status text and do not touch the profile.
     */
    fun HandlePurchase(purchase: Purchase) {
        Log.e(TAG, "${purchase.purchaseState}")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val originalJson = purchase.originalJson
            val signature = purchase.signature
            // A failed check marks the profile "ilavasam" and returns before any acknowledgement
            // is sent.
            if (!(verfiyValidSignature(originalJson, signature))) {
                // Invalid purchase
                profile?.nilavaram="ilavasam"
                profile!!.save()
                return
            }
            if (!purchase.isAcknowledged) {
                Log.e(
                    ContentValues.TAG,
                    "This Purchase is not Acknowleged  -  Portrait Premium Activity"
                )
                // The purchase token from the store identifies which purchase is being
                // acknowledged.
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The profile is updated only when acknowledgement returns OK; any other result
                // leaves it and the status text unchanged.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.e(
                            ContentValues.TAG,
                            "This Purchase is Acknowleged from Portrait Premium Activity"
                        )
                        val purchasaed_message = (getString(R.string.youarepremiumuser))
                        // The acknowledgement callback may not run on the main thread, so the
                        // message goes through updateTextViewGreen, which posts to it.
                        updateTextViewGreen(purchasaed_message)
                        profile?.nilavaram="kaasu"
                        profile!!.save()
                    }
                }

            } else {
                // An already acknowledged purchase is treated as owned and needs no further store
                // call.
                Log.e(TAG, "Already Bought Premium")
                statustextview!!.setText(R.string.alreadyboughtpremium)
                profile?.nilavaram="kaasu"
                profile!!.save()
            }

        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e(TAG, "Purchase Pending")
            statustextview!!.setText(R.string.pendingpurchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            statustextview!!.setText(R.string.unspecifiedpurchase)
        }
    }

    /**
     * Returns what Security.verifyPurchase reports; any exception it throws counts as an invalid
     * signature.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each click opens a new connection, queries the product and launches the store flow for every
     * returned details entry. The outcome arrives later in purchasesUpdatedListener, not here.
     */
    private fun PurchaseButtonClick(view: View) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("baptism_lifetime_premium")
                                    .setProductType(
                                        BillingClient.ProductType.INAPP
                                    )
                                    .build()
                            )
                        ).build()

                billingClient!!.queryProductDetailsAsync(
                    queryProductDetailsParams
                ) { billingResult: BillingResult?, productDetailsList:

                MutableList<ProductDetails> ->
                    for (productDetails in productDetailsList) {
                        val productDetailsParamsList =

                            ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()

                                    .setProductDetails(productDetails!!)
                                    .build()
                            )

                        // The flow is built from the details list for this product alone.
                        val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()

                        billingClient!!.launchBillingFlow(
                            this@TemplateBaptismPremiumActivity, billingFlowParams
                        )
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Runs on every onResume and passes each INAPP purchase the store reports to HandlePurchase. A
     * purchase made before this screen opened therefore updates the profile and status text here.
     */
    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        // A response code other than OK leaves the profile and status untouched.
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
        ) { billingResult: BillingResult, list: List<Purchase> ->
            if (billingResult.responseCode == BillingResponseCode.OK) {

                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Replaces billingClient with a new client whose purchase listener does nothing. Later calls
     * to queryPurchases and onDestroy use this new client.
     */
    private fun restorePurchases() {
        val client = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult?, list: List<Purchase?>? -> }
            .build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    // Query the purchase async
                    client.queryPurchasesAsync(
                        params
                    ) { billingResult1: BillingResult, list: List<Purchase> ->
                        if (billingResult1.responseCode == BillingResponseCode.OK) {
                            // True if at least one purchase is PURCHASED and passes the signature
                            // check. Example: a list with one PENDING purchase gives false, so the
                            // profile becomes "ilavasam" and the red message is shown.
                            val hasValidPurchase = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            // Unlike HandlePurchase, a restore does not acknowledge anything. A
                            // valid purchase alone marks the profile "kaasu".
                            if (hasValidPurchase) {
                                Log.e(TAG, "Purchase found.")
                                profile?.nilavaram="kaasu"
                                profile!!.save()
                                updateTextViewGreen(getString(R.string.successfullyrestored))

                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                profile?.nilavaram="ilavasam"
                                profile!!.save()
                                updateTextViewRed(getString(R.string.nopurchasefound))

                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Posts to the main thread because billing callbacks can arrive on another thread. It sets the
     * message and the green colour together.
     */
    fun updateTextViewGreen(message: String) {
        runOnUiThread {
            statustextview!!.text = message
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.green
                )
            )
        }
    }

    /**
     * Same as updateTextViewGreen but with the dark_red colour, used when a restore finds no valid
     * purchase.
     */
    fun updateTextViewRed(message: String) {
        runOnUiThread {
            statustextview!!.text = message
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.dark_red
                )
            )
        }
    }

    /**
     * Ends the connection of the client currently held, which is the one from restorePurchases if
     * a restore ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * onResume also runs right after onCreate, so purchases are checked each time the screen
     * becomes visible.
     */
    override fun onResume() {
        super.onResume()
        queryPurchases()
    }

    companion object {
        /**
         * Tag for the Log.e calls made with TAG; the acknowledgement logs use ContentValues.TAG.
         */
        private const val TAG = "MyLOGCheck"
    }
}
