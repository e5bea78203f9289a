/*
 * Shows baptism and communion invitation templates in two horizontal carousels and sends the user
 * to TemplateChooserActivity for a chosen category. onCreate loads the profile with the highest id
 * through ActiveAndroid and, unless its nilavaram equals "kaasu", loads one AppLovin native ad
 * into a frame layout. Each category button writes that category into the profile's filename,
 * saves the row and starts the chooser with the same category as an extra. onDestroy repeats the
 * nilavaram check because the lateinit ad loader is only assigned on that branch, so the two
 * checks must stay in step.
 */
package com.jalvolix.baptismcommunion

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.jalvolix.baptismcommunion.adapter.BaptismInvitationAdapter
import com.jalvolix.baptismcommunion.adapter.CommunionInvitationAdapter

class MainCategoriesActivity : AppCompatActivity() {

    /**
     * Profile read in onCreate; its nilavaram decides whether ads run and its filename records the
     * category picked.
     */
    private var profile: Profile? = null

    private var baptisminvitationAdapter: BaptismInvitationAdapter? = null
    /**
     * Template names from a string-array resource, assigned in onCreate before the adapter that
     * receives them is built.
     */
    private lateinit var baptisminvitationlogos: Array<String>
    private var baptisminvitationrecyclerview: RecyclerView? = null
    private var baptisminvitationbutton: Button? = null

    private var communioninvitationAdapter: CommunionInvitationAdapter? = null
    private lateinit var communioninvitationlogos: Array<String>
    private var communioninvitationrecyclerview: RecyclerView? = null
    private var communioninvitationbutton: Button? = null

    /**
     * Ad currently on screen, kept so it can be destroyed when a newer ad arrives or when the
     * activity ends.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * Assigned only when nilavaram is not "kaasu"; reading it on the other path throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.maincategories)

        // From API 30 the status bar is hidden through the insets controller; older versions fall
        // back to the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Finds the id of the most recent profile row, then the next query loads that row by id.
        val profileId = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>()
            .id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", profileId)
            .executeSingle<Profile>()

        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // A null profile also passes this check, since null differs from "kaasu", so ads load in
        // that case.
        if (profile?.nilavaram != "kaasu") {
            // Maps each ad asset to its view id inside native_custom_ad_view so the SDK can fill
            // the inflated layout.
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
            nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this).apply {
                setNativeAdListener(object : MaxNativeAdListener() {
                    // Any earlier ad is destroyed before the new one is stored, so at most one is
                    // held; the container is emptied so only the fresh view shows.
                    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                        if (nativeAd != null) {
                            nativeAdLoader.destroy(nativeAd)
                        }
                        nativeAd = ad
                        nativeAdLayout.removeAllViews()
                        nativeAdLayout.addView(nativeAdView)
                    }

                    override fun onNativeAdClicked(maxAd: MaxAd) {
                    }

                    // On failure nothing is retried and the ad container stays as it was.
                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    }
                })
            }
            nativeAdLoader.loadAd(nativeAdView)
        }

        baptisminvitationlogos = resources.getStringArray(R.array.baptisminvitation_templates)
        communioninvitationlogos = resources.getStringArray(R.array.communioninvitation_templates)

        baptisminvitationbutton = findViewById(R.id.baptisminvitationbutton)
        communioninvitationbutton = findViewById(R.id.communioninvitationbutton)

        baptisminvitationrecyclerview = findViewById(R.id.baptisminvitationrecyclerview)
        // Declares that item changes do not alter the list's own size, letting RecyclerView skip
        // relayout of the list itself.
        baptisminvitationrecyclerview?.setHasFixedSize(true)

        communioninvitationrecyclerview = findViewById(R.id.communioninvitationrecyclerview)
        communioninvitationrecyclerview?.setHasFixedSize(true)

        // Horizontal, not reversed: templates scroll left to right in resource order.
        baptisminvitationrecyclerview?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        baptisminvitationAdapter = BaptismInvitationAdapter(baptisminvitationlogos, this)
        baptisminvitationrecyclerview?.adapter = baptisminvitationAdapter

        communioninvitationrecyclerview?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        communioninvitationAdapter = CommunionInvitationAdapter(communioninvitationlogos, this)
        communioninvitationrecyclerview?.adapter = communioninvitationAdapter

        baptisminvitationbutton?.setOnClickListener {
            val intent = Intent(this, TemplateChooserActivity::class.java)
            intent.putExtra("category", "baptisminvitation")
            // The category is saved to the profile row before the chooser starts, so the stored
            // row already holds it when the new screen opens.
            profile?.filename = "baptisminvitation"
            profile?.save()
            startActivity(intent)
        }

        communioninvitationbutton?.setOnClickListener {
            val intent = Intent(this, TemplateChooserActivity::class.java)
            intent.putExtra("category", "communioninvitation")
            profile?.filename = "communioninvitation"
            profile?.save()
            startActivity(intent)
        }

    }

    override fun onDestroy() {
        // The current ad is released first, then the loader itself, before the superclass tears
        // down the activity.
        if (profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }

}
