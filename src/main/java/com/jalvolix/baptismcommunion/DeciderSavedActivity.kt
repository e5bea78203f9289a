/*
 * Shows a preview image of a saved item named by the "jsonfilename" extra and, when the button is
 * tapped, opens ContentPortraitSavedActivity for that same item and closes itself. The PNG and the
 * JSON share one base name and both live under filesDir/SavedJSON. onCreate loads the Profile with
 * the largest id. Unless its nilavaram equals "kaasu", onCreate builds and loads a native ad into
 * nativeAdLayout. onDestroy tests the same condition before it releases the ad and the loader.
 */
package com.jalvolix.baptismcommunion

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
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

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class DeciderSavedActivity : AppCompatActivity() {
    private var previewimage: ImageView? = null
    /**
     * Base name with no extension, taken from the intent. The JSON and PNG file names are both
     * built from it, and it is the value passed on to the next activity.
     */
    private var filename: String? = null
    private var filenamewithext: String? = null
    private var profile: Profile? = null
    private var logourl: String? = null
    private var createbutton: Button? = null

    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * The most recently loaded ad. It is kept so it can be destroyed when a newer ad replaces it,
     * or when the activity is destroyed.
     */
    private var nativeAd: MaxAd? = null

    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decideractivity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Finds the highest id by sorting in descending order, then fetches that row again by id.
        // As a result, profile is the newest Profile row.
        val profiledata = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        val idMax: Long? = profiledata.id
        profile = Select().from(Profile::class.java).where("id = ?", idMax).executeSingle()

        previewimage = findViewById(R.id.templatepreview)
        createbutton = findViewById(R.id.createbutton)
        createbutton?.setText(getString(R.string.edit))

        filename = intent.getStringExtra("jsonfilename")

        // For example, an extra of "card1" gives "card1.json" and "card1.png". If the extra is
        // missing, Kotlin's string template yields "null.json" and "null.png".
        filenamewithext = "$filename.json"
        logourl = "$filename.png"

        nativeAdLayout = findViewById(R.id.native_ad_layout)

        // A null profile also passes this test, because null is not equal to "kaasu". onDestroy
        // repeats the exact condition, so the lateinit nativeAdLoader is only used when it was set
        // up here.
        if(profile?.nilavaram != "kaasu") {

            // Maps each part of the ad (title, body, advertiser, icon, media, options, call to
            // action) to a view id in the native_custom_ad_view layout.
            val binder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            nativeAdView = MaxNativeAdView(binder, this)
            nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                // The nativeAdView parameter shadows the field of the same name, so the view added
                // to the layout below is the one the callback provides.
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        // Releases the previous ad before the reference is overwritten. Otherwise
                        // it could never be destroyed later.
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                    // Optional click callback
                }
            })
            nativeAdLoader.loadAd(nativeAdView)
        }

        // The preview is the PNG at filesDir/SavedJSON/<filename>.png.
        val loadimagefile =  File(filesDir.absolutePath + "/SavedJSON" + "/" + logourl)
        Picasso.get().load(loadimagefile).into(previewimage)

        // On tap, this reads the JSON file and then passes only the base name, not the ".json"
        // name, to ContentPortraitSavedActivity. The call to finish() removes this screen from the
        // back stack.
        createbutton?.setOnClickListener {

            getJsonDataFromInternalStorage(filenamewithext!!)
            val switchActivityIntent = Intent(this, ContentPortraitSavedActivity::class.java)
            switchActivityIntent.putExtra("jsonfilename", filename)
            startActivity(switchActivityIntent)
            finish()

        }
    }

    /**
     * Sizes the buffer from available(), reads the file in one call, and decodes the bytes as
     * UTF-8. Any IOException is printed and the method returns null. A missing file counts here,
     * since FileNotFoundException is an IOException.
     */
    fun getJsonDataFromInternalStorage(myfilename: String): String? {
        var inputStream: InputStream? = null
        try {
            val jsonDataFile =  File(filesDir.absolutePath + "/SavedJSON" + "/" + myfilename)
            inputStream = FileInputStream(jsonDataFile)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
    /**
     * Returns true only when there is an active network whose capabilities include Wi‑Fi or
     * cellular transport. If there is no active network, or its capabilities are null, it returns
     * false.
     */
    private fun checkConnectivity(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
            NetworkCapabilities.TRANSPORT_CELLULAR
        )
    }
    /**
     * Destroys the last ad and then the loader, before the superclass teardown runs.
     */
    override fun onDestroy() {
        if(profile?.nilavaram != "kaasu") {
            // Destroy ad to prevent memory leaks.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
