/*
 * Shows a preview image for a card template, optionally loads a native ad, and on a button press
 * turns a JSON template from the app assets into card data for the newest Profile row. onCreate
 * loads that profile once and shares it with the click handler and onDestroy. The click handler
 * reads the asset, replaces fixed English phrases with the profile name and localized strings,
 * stores the text in profile.cardjson, saves it, then starts ContentBaptismPortraitActivity and
 * finishes. The same nilavaram check gates both ad creation and ad teardown, so the lateinit ad
 * fields are touched only when they were set.
 */
package com.jalvolix.baptismcommunion

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

class DeciderActivity : AppCompatActivity() {
    private var categoryname: String? = null
    private var filename: String? = null
    private var logourl: String? = null
    private var previewimage: ImageView? = null

    /**
     * Assigned only when the profile's nilavaram is not "kaasu"; onDestroy repeats that test,
     * because reading this field when it was never assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * Holds the ad currently shown so it can be destroyed when a new one replaces it or when the
     * activity ends.
     */
    private var nativeAd: MaxAd?=null
    private var createbutton: Button? = null
    private var profile: Profile? = null
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdView: MaxNativeAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decideractivity)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Picks the highest id, which is taken as the newest profile; if the table is empty
        // executeSingle returns null and reading id throws.
        val maxId: Long = Select().from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        // Fetches the row by the id just found, so profile refers to that same newest row.
        profile = Select().from(Profile::class.java)
            .where("id = ?", maxId)
            .executeSingle()
        previewimage = findViewById(R.id.templatepreview)
        createbutton = findViewById(R.id.createbutton)
        filename = intent.getStringExtra("filename")
        logourl = intent.getStringExtra("logourl")
        categoryname = intent.getStringExtra("categoryname")
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // A null profile also enters this branch, since null is not equal to "kaasu".
        if (profile?.nilavaram != "kaasu") {
            val binder =
                MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view).setTitleTextViewId(
                    R.id.title_text_view
                ).setBodyTextViewId(R.id.body_text_view).setAdvertiserTextViewId(R.id.advertiser_textView).setIconImageViewId(
                    R.id.icon_image_view
                ).setMediaContentViewGroupId(R.id.media_view_container).setOptionsContentViewGroupId(
                    R.id.ad_options_view
                ).setCallToActionButtonId(R.id.cta_button).build()
            // The binder maps the custom layout's view ids to ad parts; loadAd fills this view
            // when an ad arrives.
            nativeAdView = MaxNativeAdView(binder, this)

            // Create the ad loader
            nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(
                    nativeAdView: MaxNativeAdView?,
                    ad: MaxAd
                ) { // Clean up any pre-existing native ad to prevent memory leaks.
                    // The previous ad is destroyed before the reference is overwritten, so at most
                    // one ad is kept alive.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    nativeAd = ad
                    // Clearing the container first keeps exactly one ad view in it.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                // Failures are ignored, so the ad container just stays empty.
                override fun onNativeAdLoadFailed(
                    adUnitId: String,
                    error: MaxError
                ) {
                }


                override fun onNativeAdClicked(maxAd: MaxAd) { // Optional click callback
                }
            })
            nativeAdLoader.loadAd(nativeAdView)
        }

        Picasso.get().load(logourl).into(previewimage)
        // filename!! throws if the intent carried no "filename" extra.
        val file: File = File(filesDir, filename!!)
        if (createbutton != null) {
            createbutton!!.setOnClickListener(View.OnClickListener {
                // The template is read again from assets on every click, so edits saved earlier
                // never feed back into it.
                val jsonDataFromAsset = getJsonDataFromAsset(this, filename!!)
                // If the name is null, the "$profilename" templates below insert the literal text
                // "null".
                val profilename = profile?.name
                // A template whose text contains "portraitb" takes the baptism branch; every other
                // text, including a failed read, takes the communion branch.
                if (jsonDataFromAsset != null && jsonDataFromAsset.contains("portraitb")) {
                    // replace is case-sensitive and changes every match, applied in chain order;
                    // with name "Ann", "Join Us Jane" becomes the templatejoinus string followed
                    // by " Ann", and a localized string that itself contains a later search phrase
                    // would be replaced again.
                    val baptismFileText: String =
                        jsonDataFromAsset.replace("Name", "$profilename").replace(
                            "For the Baptism of",
                            getString(R.string.templatebaptism)
                        )
                            .replace("Jane", "$profilename")
                            .replace(
                                "You are Invited",
                                getString(R.string.templateyouareinvited)
                            )
                            .replace("Join Us", getString(R.string.templatejoinus))
                            .replace(
                                "Place and Time", getString(R.string.templatedateandtime)
                            )
                            .replace(
                                "Address Line One", getString(R.string.templateaddresslineone)
                            )
                            .replace(
                                "Address Line Two", getString(R.string.templateaddresslinetwo)
                            )
                    // Saving before startActivity means the row is persisted before this screen
                    // finishes.
                    profile?.cardjson = baptismFileText
                    profile?.save()
                    val baptismTemplateIntent =
                        Intent(this, ContentBaptismPortraitActivity::class.java)
                    startActivity(baptismTemplateIntent)
                    finish()

                } else {
                    // When the asset read failed, the safe-call chain yields null, cardjson keeps
                    // its old value, and the profile is still saved and the next screen opened.
                    val communionFileText = jsonDataFromAsset?.replace("Name", "$profilename")?.replace(
                        "Jane", "$profilename"
                    )?.replace(
                        "You are Invited",
                        getString(R.string.templateyouareinvited)
                    )
                        ?.replace("Join Us", getString(R.string.templatejoinus))
                        ?.replace(
                            "For the First Communion of",
                            getString(R.string.templatecommunion)
                        )
                        ?.replace(
                            "My First Communion",
                            getString(R.string.templatecommuniontwo)
                        )
                        ?.replace(
                            "Place and Time", getString(R.string.templatedateandtime)
                        )
                        ?.replace(
                            "Address Line One", getString(R.string.templateaddresslineone)
                        )
                        ?.replace(
                            "Address Line Two", getString(R.string.templateaddresslinetwo)
                        )
                    if (communionFileText != null) {
                        profile?.cardjson = communionFileText
                    }
                    profile?.save()

                    val communionTemplateIntent =
                        Intent(this, ContentBaptismPortraitActivity::class.java)
                    startActivity(communionTemplateIntent)
                    finish()

                }

            })
        }

    }

    /**
     * Reads a file from internal storage line by line; readLine strips line breaks and none are
     * appended, so "a\nb" comes back as "ab", and a missing or unreadable file gives an empty
     * string.
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String {
        var carditems = ""
        // reading saved text from internal storage
        var fis: FileInputStream? = null
        try {
            fis = openFileInput(myfilename)

            fis?.let { input ->
                val reader = BufferedReader(InputStreamReader(input))
                val builder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null){
                    builder.append(line)
                }
                carditems = builder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("filecheck", "File not found: $e")
        } catch (e: IOException) {
            Log.e("filecheck", "Can not read file: $e")
        } finally {
            try {
                // Closing in finally releases the stream even after a read error.
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return carditems
    }


   /**
    * Reads the whole asset as one string and closes the reader through use; an IOException returns
    * null, which the click handler treats as a non-baptism template.
    */
   fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        return try {
            context.assets.open(fileName).bufferedReader().use(BufferedReader::readText)
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            null }
    }
    /**
     * Returns true only when the active network uses Wi-Fi or cellular transport; no active
     * network, no capabilities or any other transport gives false.
     */
    private fun checkConnectivity(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
    }

    override fun onDestroy() {
        // Same test as in onCreate, so the lateinit loader is read only when it was created.
        if (profile?.nilavaram != "kaasu") { // Destroy the native ad loader before the base Activity's onDestroy().
            if (nativeAd !=null) {
                nativeAdLoader.destroy(nativeAd)
            }
            // The loader is destroyed after its ad, and both before super.onDestroy().
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
