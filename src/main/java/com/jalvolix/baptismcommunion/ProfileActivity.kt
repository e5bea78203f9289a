/*
 * Lets the user set a name and photo on a profile row, then moves on to MainCategoriesActivity.
 * onCreate saves a fresh Profile, reloads it by highest id and, unless its nilavaram is "kaasu",
 * loads one native ad into native_ad_layout. Tapping the add area opens an image picker.
 * onActivityResult sends the picked image to the cropper, copies the crop into filesDir/Photos and
 * stores that file's URI in profile.photo. The save button copies the name in and writes the row,
 * and onDestroy releases the ad objects under the same nilavaram check.
 */
package com.jalvolix.baptismcommunion

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID

class ProfileActivity : AppCompatActivity() {

    private var name: EditText? = null
    private var savebutton: Button? = null
    private var photoimage: ImageView? = null
    private var profile: Profile? = null
    /**
     * Request code for the picker chooser. onActivityResult compares it with the cropper's own
     * request code to tell the two results apart.
     */
    val SELECT_IMAGE_CODE = 4421
    private var add: RelativeLayout? = null
    private var addtext: TextView? = null
    private var delete: ImageView? = null

    /**
     * These three are set only inside the non-"kaasu" branch of onCreate, so every use must sit
     * behind that same check.
     */
    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdLayout: FrameLayout
    /**
     * The ad now on screen, kept so it can be destroyed when a newer ad replaces it or when the
     * activity ends.
     */
    private var nativeAd: MaxAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Going back finishes without calling save() or profile.save(), so a typed name is not
        // stored.
        onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        name = findViewById(R.id.name)
        savebutton = findViewById(R.id.savebutton)
        photoimage = findViewById(R.id.photo)
        add = findViewById(R.id.addlayout)
        delete = findViewById(R.id.delete)
        addtext = findViewById(R.id.addphototext)
        // Saving an empty Profile inserts a new row each time this screen opens. The query below
        // takes the row with the largest id, normally this new one, and reloads it from the table.
        profile = Profile()
        profile?.save()

        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        //ad
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Ads are shown unless the profile is marked "kaasu"
        if (!(profile?.nilavaram.equals("kaasu"))) {
            // Create view binder that specifies native ad view element IDs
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
            // When a newer ad loads, the earlier MaxAd is destroyed first and the layout's
            // children are replaced, so only one ad view is ever attached.
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(adView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    // Save ad for cleanup.
                    nativeAd = ad
                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(adView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    // Native ad failed to load - we will not attempt to retry the request here.
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Native ad clicked
                }
            })
            // Load the ad.
            nativeAdLoader.loadAd(nativeAdView)
        }

        // The chooser is built on ACTION_GET_CONTENT and adds the gallery ACTION_PICK intent as an
        // extra choice. Both are limited to images, and the result returns under
        // SELECT_IMAGE_CODE.
        add?.setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            val gallery = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            gallery.type = "image/*"
            val chooser = Intent.createChooser(intent, getString(R.string.selectimage))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(gallery))
            startActivityForResult(chooser, SELECT_IMAGE_CODE)
        })

        // A non-empty photo URI shows the image and the delete button. An empty or null value
        // shows the add controls instead.
        if (profile != null && !profile?.photo.isNullOrEmpty()) {
            Picasso.get().load(profile?.photo).into(photoimage)
            add?.visibility = View.GONE
            addtext?.visibility = View.GONE
            delete?.visibility = View.VISIBLE
            delete?.setOnClickListener {
                // The file removed is Photos/<profile id>.png; for example, id 7 gives 7.png.
                // Locale.US keeps the digits ASCII.
                val path = File(filesDir, "Photos")
                val filename = String.format(Locale.US, "%d.png", profile?.id)
                val photofile = File(path, filename)
                photofile.delete()
                Picasso.get().load(photofile).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                Picasso.get().invalidate(photofile)
                // Only memory changes here, because save() copies the name field and does not
                // write the table.
                profile?.photo = ""
                save()
                // Restart this screen without animation
                finish()
                overridePendingTransition(0, 0)
                // `intent` here is this activity's own launching intent, so the screen reopens
                // itself. The zero transitions around it suppress the exit and entry animations.
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        } else {
            Picasso.get().load("/").into(photoimage)
            add?.visibility = View.VISIBLE
            addtext?.visibility = View.VISIBLE
        }


        // Copies the name field, writes the whole profile row, including any photo URI set in
        // onActivityResult, and then replaces this screen with MainCategoriesActivity.
        savebutton?.setOnClickListener(View.OnClickListener { view: View? ->
            save()
            profile?.save()
            val intent = Intent(this, MainCategoriesActivity::class.java)
            startActivity(intent)
            finish()
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and crops are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The picked image's URI goes to the cropper with guidelines, rotation and PNG
                // output. The cropper's own request code then brings the crop back into this
                // method.
                CropImage
                    .activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                photoimage!!.visibility = View.VISIBLE
                // The cropped image is shown at once. It is then copied into app storage under
                // filesDir, so profile.photo points at the app's own copy rather than the
                // cropper's output.
                val selectedImage = result.uri
                Picasso.get().load(selectedImage).into(photoimage)
                val path = File(filesDir, "Photos")
                path.mkdirs()
                // A random UUID with no extension gives every crop its own file name. The profile
                // stores it as a file: URI built by Uri.fromFile.
                val uuid = UUID.randomUUID().toString()
                val photofile = File(path, uuid)
                savePhoto(photofile, selectedImage!!)
                profile!!.photo = Uri.fromFile(photofile).toString()
                add!!.visibility = View.GONE
                delete!!.visibility = View.VISIBLE
                // This delete hides the photo and clears profile.photo; the copied file stays.
                delete!!.setOnClickListener(View.OnClickListener {
                    profile!!.photo = ""
                    photoimage!!.visibility = View.GONE
                    delete!!.visibility = View.GONE
                    add!!.visibility = View.VISIBLE
                })
            }
        }
    }

    /**
     * Copies the content behind imageUri into photofile in 100 KB chunks and creates the file
     * first if it is missing. An IOException is printed, which can leave the file partly written
     * or empty.
     */
    private fun savePhoto(photofile: File, imageUri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(imageUri)
            if (!photofile.exists()) photofile.createNewFile()
            val fileOutputStream = FileOutputStream(photofile)
            var read: Int
            val buf = ByteArray(1024 * 100)
            while (inputStream!!.read(buf).also { read = it } != -1) {
                // copyOfRange writes only the bytes filled by this read, and max(0, read) keeps
                // the range valid if a read returns 0.
                fileOutputStream.write(buf.copyOfRange(0, Math.max(0, read)))
            }
            inputStream.close()
            fileOutputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Only moves the EditText text into the in-memory profile. Callers need profile.save() to
     * write it to the table.
     */
    private fun save() {
        profile!!.name = name!!.text.toString()
    }

    override fun onDestroy() {
        // This check matches the one in onCreate, so the lateinit loader is touched only when it
        // was created there.
        if (!(profile?.nilavaram.equals("kaasu"))) {
            // Destroy the current ad, then the ad loader.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
