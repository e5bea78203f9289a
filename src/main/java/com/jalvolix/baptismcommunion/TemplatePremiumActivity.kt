/*
 * Sells one lifetime in-app product, "baptism_lifetime_premium", through Google Play Billing and
 * records ownership on the newest Profile row. On creation the screen loads that profile and
 * builds a billing client whose update listener passes purchases to HandlePurchase. It then
 * connects to show the formatted price. A purchase click reconnects, queries the product and
 * launches the billing flow, and the result comes back through that listener. onResume re-queries
 * owned purchases, and the restore link checks them again with a new client. Verified ownership
 * sets profile.nilavaram to "kaasu" and saves it, a failed check sets "ilavasam", and status
 * messages go to statustextview.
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
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executors

class TemplatePremiumActivity : AppCompatActivity() {

    private var purchasebutton: Button? = null
    /**
     * restorePurchases replaces this with its own client, so after a restore, later queries,
     * clicks and onDestroy all use that client instead.
     */
    private var billingClient: BillingClient? = null
    /**
     * The Profile row whose nilavaram field is written and saved whenever a purchase check
     * settles.
     */
    var profile: Profile? = null
    /**
     * This is the last formatted price from the product query. It is null until that query
     * returns, or when the product has no one-time offer.
     */
    var myprice: String? = null
    private var pricedisplay: TextView? = null
    private var statustextview: TextView? = null
    private var closebutton: ImageView? = null
    private var restorepurchaselink: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        restorepurchaselink = findViewById(R.id.restorepurchaselink)

        //Profile
        val latestprofile = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!
        // The newest Profile is the one with the highest id, and the !! on the query above throws
        // if the table is empty. Its id is then used to load the same row again into profile.
        val profileid = latestprofile.id.toLong()
        profile = Select().from(Profile::class.java).where("id = ?", profileid).executeSingle()

        //Billing client Init
        billingClient = BillingClient.newBuilder(this@TemplatePremiumActivity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // The price arrives asynchronously, so pricedisplay keeps its layout text until the query
        // callback runs.
        getPrice()
        // Back presses are consumed and ignored on this screen
        onBackPressedDispatcher.addCallback(this) {

        }

        // Each click opens a fresh connection before querying the product.
        purchasebutton?.setOnClickListener(View.OnClickListener { v: View -> PurchaseButtonClick(v) })
        closebutton?.setOnClickListener {
            // finish removes this screen, so the chooser does not return to it.
            startActivity(Intent(this@TemplatePremiumActivity, TemplateChooserActivity::class.java))
            finish()
        }

        // Set an OnClickListener for the "Restore Purchase" link
        restorepurchaselink?.setOnClickListener(View.OnClickListener { v: View? -> restorePurchases() })

    }

    /**
     * Only an OK result with a non-null list reaches HandlePurchase. The listed failure codes each
     * show their own message, and any other code leaves the status text unchanged.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, list: List<Purchase>? ->

        if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
            // Each purchase is handled on its own, so a list with several purchases can overwrite
            // the status text and profile more than once.
            for (purchase in list) HandlePurchase(purchase)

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
     * Connects the billing client and, on successful setup, queries the one product to fill
     * pricedisplay. If setup fails, nothing is shown.
     */
    private fun getPrice() {
        // Start the connection after initializing the billing client
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Get background thread to make connection call
                    val service = Executors.newSingleThreadExecutor()
                    // A new single-thread executor is created on each successful setup to issue
                    // the query. The UI is touched only through runOnUiThread.
                    service.execute {
                        // Create product list
                        val productDetailsList: MutableList<QueryProductDetailsParams.Product> =
                            ArrayList()
                        productDetailsList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("baptism_lifetime_premium")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )

                        // Create query request
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder().setProductList(productDetailsList)
                                .build()

                        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult1: BillingResult?,
                                                                                                  productDetailsList1: List<ProductDetails> ->
                            // Convert products list to purchase list
                            val productDetailsParamsList: MutableList<ProductDetailsParams> =
                                ArrayList()
                            // With a single product requested, the loop runs at most once. An
                            // empty result list leaves the price text as it was.
                            for (productDetails in productDetailsList1) {
                                productDetailsParamsList.add(
                                    ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                                )

                                val oneTimePurchaseOfferDetails =
                                    productDetails.oneTimePurchaseOfferDetails
                                // If oneTimePurchaseOfferDetails is null, myprice becomes null and
                                // the template below renders it as the text "null".
                                myprice = oneTimePurchaseOfferDetails?.formattedPrice

                                // Update UI with price details
                                runOnUiThread {
                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                    // For example, a formattedPrice of "₹99.00" shows as "₹99.00"
                                    // followed by a space and the only string.
                                    pricedisplay!!.text = "$myprice ${getString(R.string.only)}"
                                }
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Reconnect once, ignoring the result
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        })
    }

    /**
     * Handles a purchase from either the update listener or queryPurchases. Only a PURCHASED state
     * with a valid signature can mark the profile "kaasu". An invalid signature marks it
     * "ilavasam", and the PENDING and UNSPECIFIED_STATE states change only the status text.
     */
    fun HandlePurchase(purchase: Purchase) {
        Log.e(TAG, purchase.purchaseState.toString())
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val rawJson = purchase.originalJson
            val rawJsonSignature = purchase.signature
            // Any exception thrown during verification counts as an invalid signature.
            val isSignatureValid = verfiyValidSignature(rawJson, rawJsonSignature)
            if (isSignatureValid) {
                // An unacknowledged purchase is acknowledged first, and the profile is updated
                // only inside that callback.
                if (!purchase.isAcknowledged) {

                    Log.e(ContentValues.TAG, "This Purchase is not Acknowleged  -  Template Premium Activity")
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // Update Statusview to "Premium user" in Green color
                    billingClient!!.acknowledgePurchase(
                        acknowledgePurchaseParams
                    ) { billingResult: BillingResult ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            // Only an OK acknowledgement changes the profile. Any other code
                            // leaves both the profile and the status text as they were.
                            Log.e(ContentValues.TAG, "This Purchase is Acknowleged from Template Premium Activity")
                            val message = getString(R.string.youarepremiumuser)
                            updateTextViewGreen(message)
                            if (profile != null) profile!!.nilavaram = "kaasu"
                            profile!!.save()
                        }
                    }
                } else {
                    // Already acknowledged purchases skip the acknowledge call and go straight to
                    // saving the premium state.
                    Log.e(TAG, "Already Bought Premium")
                    statustextview!!.setText(R.string.alreadyboughtpremium)
                    if (profile != null) profile!!.nilavaram = "kaasu"
                    profile!!.save()
                }
            } else {
                // A PURCHASED state with a signature that fails verification downgrades the
                // profile.
                if (profile != null) profile!!.nilavaram = "ilavasam"
                profile!!.save()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {

            Log.e(TAG, "Purchase Pending")
            // A pending purchase leaves the profile unchanged until a later update reports it as
            // PURCHASED.
            statustextview!!.setText(R.string.pendingpurchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {

            statustextview!!.setText(R.string.unspecifiedpurchase)
        }
    }

    /**
     * Wraps Security.verifyPurchase so that any exception becomes false, which lets callers treat
     * errors and invalid signatures alike.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Starts a new connection and, once setup finishes, queries the product and opens Play's
     * purchase dialog. Nothing happens if the service disconnects before setup.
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
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            )
                        )
                        .build()

                billingClient!!.queryProductDetailsAsync(
                    queryProductDetailsParams
                ) { billingResult1: BillingResult?,
                    productDetailsList: List<ProductDetails> ->
                    // Process the result.
                    for (productDetails in productDetailsList) {
                        // One billing flow is launched per returned product. Its outcome arrives
                        // in purchasesUpdatedListener, not in this callback.
                        val productDetailsParamsList =
                            ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                            )


                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        billingClient!!.launchBillingFlow(
                            this@TemplatePremiumActivity,
                            billingFlowParams
                        )
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Re-reads owned in-app purchases on resume and passes each one to HandlePurchase. Results are
     * used only when the response code is OK.
     */
    fun queryPurchases() {
        // The readiness check only logs, and the query below is issued either way.
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult: BillingResult, list: List<Purchase> ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            }
        }
    }



    /**
     * Builds and connects a new client, then checks owned purchases for the premium product.
     * Unlike HandlePurchase, this path does not acknowledge anything; it only sets the profile and
     * the colored status message.
     */
    private fun restorePurchases() {
        // Initialize the billing client
        val finalBillingClient = BillingClient.newBuilder(this@TemplatePremiumActivity)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult?, list: List<Purchase>? -> }
            .build()
        // From here on, billingClient refers to this client, whose update listener discards every
        // result.
        billingClient = finalBillingClient


        // Start the connection
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Query existing purchases
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    finalBillingClient.queryPurchasesAsync(
                        queryPurchasesParams
                    ) { billingResult12: BillingResult, list: List<Purchase> ->
                        // Process the result.
                        if (billingResult12.responseCode == BillingResponseCode.OK) {
                            // All three conditions must hold for a single purchase: PURCHASED
                            // state, the premium product id, and a valid signature. A pending or
                            // unverifiable purchase counts as not owned.
                            val ownsPremium = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    purchase.products.contains("baptism_lifetime_premium") &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            // For example, a list with one verified PURCHASED premium purchase
                            // saves "kaasu" and shows the green restored message. An empty list
                            // saves "ilavasam" and shows the red message.
                            if (ownsPremium) {
                                Log.e(TAG, "Purchase found.")
                                if (profile != null) profile!!.nilavaram = "kaasu"
                                profile!!.save()
                                val message = getString(R.string.successfullyrestored)
                                updateTextViewGreen(message)
                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                if (profile != null) profile!!.nilavaram = "ilavasam"
                                profile!!.save()
                                val message = getString(R.string.nopurchasefound)
                                updateTextViewRed(message)
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
    /**
     * Posts to the UI thread so it can be called from billing callbacks.
     */
    internal fun updateTextViewGreen(message: String) {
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
    internal fun updateTextViewRed(message: String) {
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
     * Ends the connection of whichever client billingClient holds at this point, which is the
     * restore client if a restore ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * Runs on every return to this screen, including the first display, so purchases completed
     * elsewhere are picked up.
     */
    override fun onResume() {
        super.onResume()
        queryPurchases()
    }

    companion object {
        private const val TAG = "MyLOGCheck"
    }
}
