/*
 * Sells a single lifetime in-app product through Play Billing and records the outcome in the
 * newest Profile row as nilavaram = "kaasu" or "ilavasam". onCreate loads that profile, builds the
 * shared billingClient and starts a price lookup. A purchase goes from the button through
 * launchBillingFlow into purchasesUpdatedListener and then HandlePurchase, which checks the
 * signature, acknowledges the purchase and saves the profile. onResume re-reads owned purchases
 * through the same HandlePurchase path, and the restore link queries purchases on a fresh client
 * that replaces billingClient. Billing callbacks change the status text, either directly or by
 * posting to the UI thread through updateTextViewGreen/Red.
 */
package com.jalvolix.baptismcommunion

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
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executors

/**
 * All billing calls use the billingClient field, so a client swapped in by restorePurchases is the
 * one later calls and onDestroy use.
 */
class PremiumActivity : AppCompatActivity()   {

    private var purchasebutton: Button? = null
    private var restorepurchaselink: TextView? = null
    private var statustextview: TextView? = null
    private var pricedisplay: TextView? = null
    private var closebutton: ImageView? = null


    private var billingClient: BillingClient? = null
    var profile: Profile? = null
    /**
     * Holds the formatted price from the product-details query; it stays null until that query
     * returns a one-time offer.
     */
    var myprice: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        restorepurchaselink = findViewById(R.id.restorepurchaselink)

        // Takes the id of the Profile with the highest id, then loads that row again by id, so the
        // screen always edits the newest profile. At least one Profile row must exist, because .id
        // is read from the first query's result without a null check.
        val ding = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", ding).executeSingle()

        // The listener passed here receives every result of launchBillingFlow on this client.
        // Pending purchases must be enabled before build().
        billingClient =
            BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build()
        getPrice()
        // The callback is registered disabled (false) and has an empty body, so it does not
        // intercept back presses while it stays disabled.
        onBackPressedDispatcher.addCallback(this,false) {
        }

        purchasebutton?.setOnClickListener { view -> PurchaseButtonClick(view) }


        // Add listener for the close button
        closebutton?.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK makes MainActivity the only activity in a new task, so back
            // cannot return to this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
            finish()
        }

        // Add listener for the premium restore button
        restorepurchaselink?.setOnClickListener {
            restorePurchases()
        }
    }

    /**
     * Maps a billing-flow result to an action. OK with a non-null list hands each purchase to
     * HandlePurchase. Each listed error code shows its own status string. OK with a null list, and
     * codes not listed here (for example ERROR or SERVICE_UNAVAILABLE), leave the status text
     * unchanged.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null
            ) {

                for (purchase in purchases) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                statustextview!!.text = getString(R.string.alreadyboughtpremium)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.billingunavailable)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                statustextview!!.text = getString(R.string.usercancelled)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                statustextview!!.text = getString(R.string.featurenotsupported)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.itemunavailable)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                statustextview!!.text = getString(R.string.developererror)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                statustextview!!.text = getString(R.string.networkerror)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                statustextview!!.text = getString(R.string.servicedisconnected)
            }
        }


    /**
     * Connects the shared client and, only when setup succeeds, looks up the product's price and
     * shows it as the formatted price followed by the "only" string.
     */
    private fun getPrice() {

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {


                    // The query is started from a new single-thread executor instead of directly
                    // inside the setup callback. Its answer still arrives in the
                    // queryProductDetailsAsync callback.
                    val executorService = Executors.newSingleThreadExecutor()
                    executorService.execute {
                        // Do background work here

                        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("baptism_lifetime_premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                )
                            ).build()

                        // Asks for details of the one INAPP product id. If the list is empty, the
                        // loop does not run and the price text stays unchanged.
                        billingClient!!.queryProductDetailsAsync(
                            queryProductDetailsParams
                        ) { billingResult, productDetailsList ->
                            // process returned productDetailsList
                            for (productDetails in productDetailsList) {
                                ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        // For One-time products, "setOfferToken" method shouldn't be called.
                                        .build()
                                )
                                val oneTimePurchaseOfferDetails =
                                    productDetails.oneTimePurchaseOfferDetails
                                // For an INAPP product the price is in
                                // oneTimePurchaseOfferDetails. The field is nullable, so myprice
                                // can be null.
                                myprice = oneTimePurchaseOfferDetails?.formattedPrice
                                // Views may only be touched on the main thread, so the text update
                                // is posted there from the billing callback.
                                runOnUiThread {
                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                    pricedisplay!!.text = "$myprice " + getString(R.string.only)
                                }
                            }

                        }
                    }


                }
            }

            // Starts one new connection, but its listener ignores the result, so the price query
            // is not run again after a disconnect.
            override fun onBillingServiceDisconnected() {
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {}
                    override fun onBillingServiceDisconnected() {}
                })
            }
        })
    }

    /**
     * Acts on a purchase's state. Only PURCHASED changes the profile. PENDING and
     * UNSPECIFIED_STATE only set a status message and leave nilavaram as it was.
     */
    fun HandlePurchase(purchase: Purchase) {


        Log.e(TAG, purchase.purchaseState.toString())

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            val originalJson = purchase.originalJson
            val signature = purchase.signature

            // A signature that fails Security.verifyPurchase, or whose check throws, sets
            // nilavaram to "ilavasam" and stops here, before the purchase is acknowledged.
            if (!verfiyValidSignature(originalJson, signature)) {
                //purchase is not premit
                profile?.nilavaram = "ilavasam"
                profile!!.save()
                return
            }

            // An unacknowledged purchase is acknowledged first. The profile is set to "kaasu" only
            // inside the acknowledge callback, and only when that call returns OK; any other
            // result leaves the profile unchanged.
            if (!purchase.isAcknowledged) {
                // grant the user his premium privilage
                Log.e(TAG, "Purchase is not yet Acknowledged")
                //purchase is premit

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                val acknowledgePurchaseResponseListener =
                    AcknowledgePurchaseResponseListener { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Purchase is Acknowledged.Grant Privilages")
                            // give privilages to user
                            updateTextViewGreen(getString(R.string.youarepremiumuser))
                            profile?.nilavaram = "kaasu"
                            profile!!.save()


                        }
                    }
                billingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            } else {
                Log.e(TAG, "Already Bought Premium")
                statustextview!!.setText(R.string.alreadyboughtpremium)
                profile?.nilavaram = "kaasu"
                profile!!.save()

                // provide privilages to user
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e(TAG, "Purchase Pending")
            statustextview!!.setText(R.string.pendingpurchase)
            // try again later;
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            statustextview!!.setText(R.string.unspecifiedpurchase)
        }
    }

    /**
     * Turns any exception from the signature check into false, so an error counts the same as an
     * invalid signature.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens a new connection on each click. The setup result code is not checked, and the product
     * query runs in either case.
     */
    private fun PurchaseButtonClick(view: View) {


        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {


                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("baptism_lifetime_premium")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    ).build()

                // Starts one billing flow for each returned product detail. Only one product id is
                // queried, so at most one product is expected. The result of the flow arrives in
                // purchasesUpdatedListener, not here.
                billingClient!!.queryProductDetailsAsync(
                    queryProductDetailsParams
                ) { billingResult, productDetailsList ->
                    // process returned productDetailsList
                    for (productDetails in productDetailsList) {
                        val productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // For One-time products, "setOfferToken" method shouldn't be called.
                                .build()
                        )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        billingClient!!.launchBillingFlow(
                            this@PremiumActivity,
                            billingFlowParams
                        )
                    }

                }


            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Re-reads the purchases the account already owns and passes each one through HandlePurchase.
     * This is how an unacknowledged or recovered purchase gets processed when the screen resumes.
     */
    fun queryPurchases() {
        // The readiness check only writes a log entry. The query below runs either way.
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }

        Log.e(TAG, "queryPurchases: Process Started")
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Restores by checking owned purchases on a new client whose purchase-update listener has an
     * empty body. Assigning that client to billingClient means purchase updates on it reach
     * neither purchasesUpdatedListener nor HandlePurchase.
     */
    private fun restorePurchases() {
        val client = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { result: BillingResult?, list: List<Purchase?>? -> }
            .build()

        billingClient = client
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    client.queryPurchasesAsync(
                        queryPurchasesParams

                    ) { billingResult: BillingResult, purchaseList: List<Purchase> ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The restore succeeds if any purchase is PURCHASED, lists this
                            // product id and has a valid signature; acknowledgement is not
                            // checked. An empty list, or a list holding only a PENDING purchase,
                            // gives false.
                            val hasVerifiedPurchase = purchaseList.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                                        && purchase.products.contains("baptism_lifetime_premium")
                                        && verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            if (hasVerifiedPurchase) {
                                Log.e(TAG, "Purchase found.")
                                profile?.nilavaram = "kaasu"
                                profile!!.save()
                                updateTextViewGreen(getString(R.string.successfullyrestored))
                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                // When no purchase qualifies, the profile is explicitly set to
                                // "ilavasam", so running a restore can also remove a "kaasu" value
                                // saved earlier.
                                profile?.nilavaram = "ilavasam"

                                profile!!.save()
                                updateTextViewRed(getString(R.string.nopurchasefound))
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // No-op: This method must be overridden.
            }
        })
    }

    /**
     * Used from billing callbacks that may run off the main thread, so the text and its color are
     * set inside runOnUiThread.
     */
    fun updateTextViewGreen(s: String) {
        runOnUiThread {
            statustextview!!.text = s
            statustextview!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
        }

    }

    /**
     * Same as updateTextViewGreen but with the dark_red color, used for the failed-restore
     * message.
     */
    fun updateTextViewRed(s: String) {
        runOnUiThread {
            statustextview!!.text = s
            statustextview!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_red))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends whichever client billingClient holds now; after a restore that is the replacement
        // client.
        billingClient?.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the Play purchase screen, so owned
        // purchases are checked again each time.
        queryPurchases()
    }

    companion object {
        /**
         * One log tag shared by all of this activity's log calls.
         */
        private const val TAG = "MyLOGCheck"
    }
}
