/*
 * Shows an image file whose path arrives in the "imageurl" extra and lets the user pinch to zoom
 * it. Every touch goes to a ScaleGestureDetector. Its ScaleListener multiplies a running
 * scaleFactor, clamps it between 0.1 and 10, and applies it to both axes of the image. A banner ad
 * is loaded in onCreate and destroyed in onDestroy, only when the newest profile's nilavaram is
 * not "kaasu".
 */
package com.jalvolix.baptismcommunion

import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.squareup.picasso.Picasso

import java.io.File

import kotlin.math.max
import kotlin.math.min

class ImageViewerActivity : AppCompatActivity() {
    private var previewimage: ImageView? = null
    private var imageurl: String? = null
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * Zoom level kept across gestures. It starts at 1.0 (unscaled), and each pinch multiplies it
     * rather than resetting it.
     */
    private var scaleFactor = 1.0f

    private lateinit var adView: MaxAdView
     private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.imageviewer)
        val profiledata = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        val idMax: Long? = profiledata.id
        profile = Select().from(Profile::class.java).where("id = ?", idMax).executeSingle()
        previewimage = findViewById(R.id.previewimage)
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        val extra = intent.extras
        // The extras and the "imageurl" value are required. If either is missing, the !! throws.
        imageurl = extra!!.getString("imageurl")
        Picasso.get().load(File(imageurl!!)).into(previewimage)

        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
    }

    /**
     * Every event is handed to the detector, and returning true marks the touch as consumed.
     */
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(motionEvent)
        return true
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            // For example, 4.0 times 3.0 gives 12.0, which is clamped to 10.0. Likewise 0.2 times
            // 0.4 gives 0.08, which becomes 0.1.
            scaleFactor *= scaleGestureDetector.scaleFactor
            // Don't let the object get too small or too large.
            scaleFactor = max(0.1f, min(scaleFactor, 10.0f))
            previewimage?.scaleX = scaleFactor
            previewimage?.scaleY = scaleFactor
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same condition as in onCreate, so the lateinit adView is only destroyed when it was
        // assigned.
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }

}
