/*
 * Shows the action screen for one saved file, named by the "filename" intent extra and stored in
 * the Downloads folder under the app's files directory. onCreate reads the newest Profile row.
 * Unless its nilavaram equals "kaasu", it loads an interstitial ad and a native ad, and the back
 * handler and onDestroy later use them under the same check. The four cards email, delete, open or
 * share that file, and they turn its path into a content URI through FileProvider wherever another
 * app must read it. Each time the screen is created, app_launched updates a launch counter in the
 * "apprater" preferences and may open the dialog built by showRateDialog.
 */
package com.jalvolix.baptismcommunion

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

import java.io.File

class ShowActivity : AppCompatActivity() {

    /**
     * Bare file name from the "filename" extra. Every button rebuilds the path
     * filesDir/Downloads/<name> from it, and the view and share buttons assert it is non-null with
     * !!.
     */
    var myfilename: String? = null
    var myfilepath: String? = null
    var emailbutton: CardView? = null
    var deletebutton: CardView? = null
    var viewimagebutton: CardView? = null
    var sharebutton: CardView? = null
    /**
     * The native ad now on screen, kept so it can be destroyed when a new ad replaces it and again
     * in onDestroy.
     */
    private var nativeAd: MaxAd? = null
    /**
     * These lateinit ad fields are assigned only when the profile's nilavaram is not "kaasu", so
     * every later use repeats that check. Reading one that was never assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAd: MaxInterstitialAd
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLayout: FrameLayout

    private var profile: Profile? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.showactivity)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // activity launch rate dialog

        val mContext = this@ShowActivity
        // Runs before any view is looked up. Besides counting the launch, it may open the rate
        // dialog over this screen.
        app_launched(mContext)

        // Takes the row with the highest id and then selects the same row again by that id. The
        // result only feeds the nilavaram checks that decide whether ads are shown.
        val data = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>()
        val id = data.id

        profile = Select()
            .from(Profile::class.java)
            .where("id = ?",id)
            .executeSingle()

        myfilename = intent.getStringExtra("filename")

        myfilepath = File(filesDir.absolutePath +"/Downloads/"+myfilename).toString()

        viewimagebutton = findViewById(R.id.viewcard)
        emailbutton = findViewById(R.id.emailcard)
        sharebutton = findViewById(R.id.sharecard)
        deletebutton = findViewById(R.id.deletecard)
        nativeAdLayout = findViewById(R.id.native_ad_layout)

        // Ads load only for a profile whose nilavaram differs from "kaasu". A null profile also
        // passes, because null != "kaasu".
        if (profile?.nilavaram != "kaasu"){
            interstitialAd = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID",mContext)
            interstitialAd.loadAd()

            // Create native ad view & load ad
            val binder: MaxNativeAdViewBinder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()

            // The view is built from the binder's layout and view ids and is handed to loadAd
            // below, so the loader fills this view with the ad's content.
            nativeAdView = MaxNativeAdView(binder, mContext)

            nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", mContext)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                // Can fire more than once during the activity's life. Each time, the frame is
                // emptied first so that only one ad view shows.
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    // Native ad load failed
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Native ad clicked
                }
            })

            nativeAdLoader.loadAd(nativeAdView)
        }

        // A back press shows the interstitial only if it has finished loading. Every branch then
        // finishes at once, so the ad appears over the closing activity rather than holding it
        // open.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    if (profile?.nilavaram != "kaasu"){
                        if (interstitialAd.isReady) {
                            interstitialAd.showAd()
                            finish()
                        } else {
                            finish()
                        }
                    }else{
                        finish()
                    }
                }
            }
        )

        run {
            emailbutton?.setOnClickListener {
                // The mailto selector limits the choice to apps that handle email. The ACTION_SEND
                // intent itself carries the subject, the store link and the attachment.
                val sendSelectorIntent = Intent(Intent.ACTION_SENDTO)
                sendSelectorIntent.data = Uri.parse("mailto:")

                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                emailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion"
                )
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                emailIntent.selector = sendSelectorIntent

                val dirPath = filesDir.absolutePath
                var file = File(dirPath+"/Downloads/"+myfilename)

                // FileProvider turns the private file into a content URI. The authority string
                // must match a provider the app declares, and the read grant added above lets the
                // mail app open the file.
                var fileUri: Uri = FileProvider.getUriForFile(
                    mContext,
                    "com.jalvolix.baptismcommunion.provider",
                    file
                )
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

                // Check if the device has any email client
                if (emailIntent.resolveActivity(packageManager) != null) {
                    // When no app resolves the intent, the tap does nothing.
                    startActivity(emailIntent)
                }
            }
        }

        run {
            deletebutton?.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(R.string.filedelete)
                    .setMessage(R.string.filedeleteconfirmation)
                    .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                        val dirPath = filesDir.absolutePath
                        var file = File(dirPath+"/Downloads/"+myfilename)
                        file.delete()
                        Toast.makeText(mContext,R.string.filedeletesuccess,Toast.LENGTH_SHORT).show()
                        // After the delete this screen has no file left to act on, so it opens
                        // DownloadsActivity and finishes itself instead of returning here.
                        startActivity(Intent(mContext,DownloadsActivity::class.java))
                        finish()
                    }
                    .setNegativeButton(getString(R.string.no),null)
                    .show()

            }
        }

        run {
            viewimagebutton?.setOnClickListener {
                // Names ending in .png or .jpeg go to ImageViewerActivity as a plain absolute path
                // under "imageurl", which that in-app activity can read directly. Any other ending
                // is treated as a PDF.
                if (myfilename!!.endsWith(".png")){
                    val dirPath = filesDir.absolutePath
                    var file = File(dirPath+"/Downloads/"+myfilename)

                    // passing filepath through intent to another activty

                    val intent1 = Intent(this,ImageViewerActivity::class.java)
                    intent1.putExtra("imageurl",file.toString())
                    startActivity(intent1)

                }else if(myfilename!!.endsWith(".jpeg")){
                    val dirPath = filesDir.absolutePath
                    var file = File(dirPath+"/Downloads/"+myfilename)

                    // passing filepath through intent to another activty

                    val intent1 = Intent(this,ImageViewerActivity::class.java)
                    intent1.putExtra("imageurl",file.toString())
                    startActivity(intent1)

                }else{
                    // open pdf through its intent

                    val dirPath = filesDir.absolutePath
                    var file= File(dirPath + "/Downloads/" + myfilename)
                    // An outside viewer app cannot read filesDir directly, so the PDF is passed as
                    // a content URI with a temporary read grant.
                    var fileUri: Uri = FileProvider.getUriForFile(
                        mContext,
                        "com.jalvolix.baptismcommunion.provider",
                        file
                    )
                    val intentOpenpdf = Intent(Intent.ACTION_VIEW, fileUri)
                    intentOpenpdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        startActivity(intentOpenpdf)
                    }catch (e : ActivityNotFoundException){
                        Toast.makeText(mContext,R.string.pdf_install,Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }

        run {
            sharebutton?.setOnClickListener {
                val dirPath = filesDir.absolutePath
                var file = File(dirPath+"/Downloads/"+myfilename)

                val shareintent = Intent(Intent.ACTION_SEND, FileProvider.getUriForFile(
                    mContext,
                    "com.jalvolix.baptismcommunion.provider",
                    file
                ))

                val myuri = FileProvider.getUriForFile(
                    mContext,
                    "com.jalvolix.baptismcommunion.provider",
                    file
                )

                // A missing file skips sharing with no message. For an existing file the ending
                // picks the MIME type, so "card.jpeg" is shared as image/jpeg, and an unknown
                // ending shows the fileopenerror toast.
                if (file.exists()){
                    if (myfilename!!.endsWith(".png")){
                        // give read permission
                        shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareintent.type = "image/png"
                        shareintent.putExtra(Intent.EXTRA_STREAM, myuri)
                        // Opens a chooser titled with sharecardmaker so the user picks the target
                        // app.
                        startActivity(Intent.createChooser(shareintent, resources.getString(R.string.sharecardmaker)))

                    }else if (myfilename!!.endsWith(".jpeg")){
                        // give read permission
                        shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareintent.type = "image/jpeg"
                        shareintent.putExtra(Intent.EXTRA_STREAM, myuri)
                        startActivity(Intent.createChooser(shareintent, resources.getString(R.string.sharecardmaker)))

                    }else if (myfilename!!.endsWith(".pdf")){
                        // give read permission
                        shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareintent.type = "application/pdf"
                        shareintent.putExtra(Intent.EXTRA_STREAM, myuri)
                        startActivity(Intent.createChooser(shareintent, resources.getString(R.string.sharecardmaker)))

                    }else{
                        Toast.makeText(mContext,R.string.fileopenerror,Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Builds the rate dialog from R.layout.rate. "Rate" stops the prompt on all later launches and
     * opens the store listing, while "Later" resets the counter so the prompt waits for more
     * launches. Both write to the same "apprater" preferences that app_launched reads.
     */
    fun showRateDialog(mContext: Context, editor: SharedPreferences.Editor) {
        val dialog = Dialog(mContext)
        dialog.setContentView(R.layout.rate)
        val rateButton = dialog.findViewById<Button>(R.id.ratebutton)
        val laterButton = dialog.findViewById<Button>(R.id.laterbutton)
        rateButton.setOnClickListener { v: View? ->
            val mSharedPreferences = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
            val mSharedPreferencesEditor = mSharedPreferences.edit()
            // Once dontshowagain is true, app_launched returns at once on every later launch.
            mSharedPreferencesEditor.putBoolean("dontshowagain", true)
            mSharedPreferencesEditor.apply()
            val url = "https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
            dialog.dismiss()
        }
        laterButton.setOnClickListener {
            val mSharedPreferences = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
            val mSharedPreferencesEditor = mSharedPreferences.edit()
            // Worked case: after -2 is stored, the next launch counts to -1 and the one after that
            // to 0. Both are below 1, so the dialog returns on the third launch, when the count
            // reaches 1.
            mSharedPreferencesEditor.putLong("launch_count", -2)
            mSharedPreferencesEditor.apply()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Called from onCreate, so each creation of this screen counts as one launch. It stops early
     * once dontshowagain has been set.
     */
    fun app_launched(mContext: Context) {
        val mSharedPreferences = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        Log.e("keyval", mSharedPreferences.getBoolean("dontshowagain", false).toString())
        if (mSharedPreferences.getBoolean("dontshowagain", false)) {
            return
        }
        val mSharedPreferencesEditor = mSharedPreferences.edit()

        // Increment launch counter
        val launchCount = mSharedPreferences.getLong("launch_count", 0) + 1
        // Starting from the default of 0, the first launch stores 1, which already meets the
        // dialog check below.
        mSharedPreferencesEditor.putLong("launch_count", launchCount)
        Log.e("keyval1", mSharedPreferences.getLong("launch_count", 0).toString())

        // Get date of first launch
        if (mSharedPreferences.getLong("date_firstlaunch", 0) == 0L) {
            // Written only while the stored value is still 0, so the key keeps the time of the
            // first counted launch.
            mSharedPreferencesEditor.putLong("date_firstlaunch", System.currentTimeMillis())
        }

        // Launch the dialog
        if (launchCount >= 1) {
            // The counter and date are saved by the apply below whether or not the dialog shows.
            // The dialog's buttons write through their own editors.
            showRateDialog(mContext, mSharedPreferencesEditor)
        }
        mSharedPreferencesEditor.apply()
    }

    /**
     * Releases the ads under the same check that created them. The stored native ad is destroyed
     * before the loader itself, then the interstitial.
     */
    override fun onDestroy() {
        if (profile?.nilavaram != "kaasu"){
            // Destroy ads when the Activity is destroyed
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }

            nativeAdLoader.destroy()
            interstitialAd.destroy()
        }

        super.onDestroy()
    }
}
