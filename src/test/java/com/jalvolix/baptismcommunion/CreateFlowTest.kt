/*
 * Drives the card-making path through its screens, from the first-time redirect of
 * SavedProfileActivity, through the picture chooser and cropper of ProfileActivity, to the
 * category and template choosers and DeciderActivity building the first card JSON. Robolectric
 * does not launch started activities, so next() takes the intent a screen fired and the test
 * builds the following screen from it. The screens talk through the ActiveAndroid Profile table,
 * and newest() reads the row with the highest id, so each assertion depends on the screens before
 * it having saved or updated that row in order.
 */
package com.jalvolix.baptismcommunion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.squareup.picasso.PicassoProvider
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// A tall window, so every row of the grids is laid out.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2000dp")
class CreateFlowTest {
    /**
     * The test application; pictures are written to its cacheDir and read back from its filesDir.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun picasso() {
        // Registers Picasso's provider before each test, so that screens calling Picasso.get()
        // have a context when they are built.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * The newest row is picked with the same query the activities use, so it is the row that the
     * last screen saved or changed.
     */
    private fun newest() = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * gives the next one, or null when nothing more was started.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun tap(activity: Activity, list: Int, position: Int) {
        // Idling runs the pending layout pass that binds the rows; without it
        // findViewHolderForAdapterPosition gives null and the !! throws. The row must also be on
        // screen, which is why the class uses the tall window.
        shadowOf(getMainLooper()).idle()
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Opens ProfileActivity from [intent] and takes a picture through the chooser and the cropper. */
    private fun profileWithPhoto(intent: Intent?): Activity {
        // setup() takes ProfileActivity through create, start and resume. The intent may be null
        // when the test opens the screen directly.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        val picture = File(app.cacheDir, "picked.png")
        picture.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        profile.findViewById<View>(R.id.addlayout).performClick()
        val chooser = shadowOf(profile).nextStartedActivityForResult
        // The chooser is recognised only by its request code, so a change to that code in
        // ProfileActivity fails here.
        assertEquals(4421, chooser.requestCode)
        // The result is handed back with the picked file's uri, and ProfileActivity must answer it
        // by starting the crop request.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(profile).nextStartedActivityForResult
        assertEquals(203, crop.requestCode)
        // CropImageActivity is built from the crop intent, so it really crops the picked file and
        // produces its own result code and intent.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        // Feeding that result back is what makes ProfileActivity write the photo under
        // files/Photos and show it.
        shadowOf(profile).receiveResult(crop.intent, cropper.resultCode, cropper.resultIntent)
        return profile
    }

    /**
     * Types the name, taps save and returns the intent that the save started, so the caller can
     * check where the save leads.
     */
    private fun save(profile: Activity, name: String): Intent {
        profile.findViewById<EditText>(R.id.name).setText(name)
        profile.findViewById<View>(R.id.savebutton).performClick()
        return next(profile)
    }

    @Test
    fun profileFromFirstTimeToCategories() {
        // the first time there is no profile to show yet
        val first = Robolectric.buildActivity(SavedProfileActivity::class.java).setup().get()
        // On the first run there is no "created" preference, so the screen stores it, finishes and
        // forwards to ProfileActivity.
        assertTrue(first.isFinishing)
        val toProfile = next(first)
        assertEquals(ProfileActivity::class.java.name, toProfile.component!!.className)
        val profile = profileWithPhoto(toProfile)
        val photos = File(app.filesDir, "Photos").listFiles()!!
        // Exactly one file means that cropping one picture wrote one photo and nothing else.
        assertEquals(1, photos.size)
        // Once a photo is shown, the delete control is visible so the photo can be removed.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.delete).visibility)
        assertEquals(MainCategoriesActivity::class.java.name, save(profile, "Lucia").component!!.className)
        assertEquals("Lucia", newest().name)
        assertEquals(Uri.fromFile(photos[0]).toString(), newest().photo)

        // The preference stored by the first build is still in the test's application, so this
        // build shows the saved profile instead of redirecting.
        val saved = Robolectric.buildActivity(SavedProfileActivity::class.java).setup().get()
        assertEquals("Lucia", saved.findViewById<TextView>(R.id.savedprofilename).text.toString())
        saved.findViewById<View>(R.id.continueprofilebutton).performClick()
        assertEquals(MainCategoriesActivity::class.java.name, next(saved).component!!.className)
    }

    @Test
    fun deletedPhotoIsNotSaved() {
        // With a null intent the profile screen is opened directly, without the first-time
        // redirect.
        val profile = profileWithPhoto(null)
        profile.findViewById<View>(R.id.delete).performClick()
        // After delete, the photo view is hidden and the add control comes back.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.photo).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.addlayout).visibility)
        save(profile, "Tomas")
        assertEquals("Tomas", newest().name)
        // A removed photo is saved as an empty string rather than null, which SavedProfileActivity
        // treats as no photo through isNullOrEmpty.
        assertEquals("", newest().photo)
    }

    @Test
    fun templateChoiceOpensDecider() {
        // A blank row is enough, because the categories screen writes its choice into the newest
        // row.
        Profile().save()
        val categories = Robolectric.buildActivity(MainCategoriesActivity::class.java).setup().get()
        categories.findViewById<View>(R.id.communioninvitationbutton).performClick()
        val toChooser = next(categories)
        // Choosing a category both passes it as the "category" extra and stores it in the row's
        // filename.
        assertEquals("communioninvitation", toChooser.getStringExtra("category"))
        assertEquals("communioninvitation", newest().filename)

        val chooser = Robolectric.buildActivity(TemplateChooserActivity::class.java, toChooser).setup().get()
        assertEquals(app.getString(R.string.communioninvitation), chooser.supportActionBar!!.title)
        // Adapter positions count from zero and template numbers from one, so position 3 is
        // template 4: its json name, its screenshot under assets and templatenumber 4 all carry
        // the number 4.
        tap(chooser, R.id.recyclerview, 3)
        val toDecider = next(chooser)
        assertEquals(DeciderActivity::class.java.name, toDecider.component!!.className)
        assertEquals("communioninvitation4.json", toDecider.getStringExtra("filename"))
        assertEquals("file:///android_asset/screenshots/communioninvitation/communioninvitation4.webp",
            toDecider.getStringExtra("logourl"))
        assertEquals("communioninvitation", toDecider.getStringExtra("categoryname"))
        assertEquals("communioninvitation4.json", newest().filename)
        assertEquals(4, newest().templatenumber)
    }

    @Test
    fun premiumTemplatesNeedThePurchase() {
        Profile(filename = "baptisminvitation").save()
        val category = Intent().putExtra("category", "baptisminvitation")
        val chooser = Robolectric.buildActivity(TemplateChooserActivity::class.java, category).setup().get()
        // Idling binds all six rows before their icons are read.
        shadowOf(getMainLooper()).idle()
        val list = chooser.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(6, list.adapter!!.itemCount)
        val icons = (0 until 6).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.premiumicon).visibility
        }
        // Five invisible icons and then one visible icon means that only the sixth template, at
        // position 5, is premium.
        assertEquals(List(5) { View.INVISIBLE } + View.VISIBLE, icons)
        tap(chooser, R.id.recyclerview, 5)
        assertEquals(TemplatePremiumActivity::class.java.name, next(chooser).component!!.className)
        // Unlike a free template, the premium tap does not write a template name into the row.
        assertEquals("baptisminvitation", newest().filename)

        // The baptism chooser, given the same intent, keeps the same rule but opens its own
        // premium screen.
        val other = Robolectric.buildActivity(TemplateBaptismChooserActivity::class.java, category).setup().get()
        tap(other, R.id.recyclerview, 5)
        assertEquals(TemplateBaptismPremiumActivity::class.java.name, next(other).component!!.className)
    }

    @Test
    fun deciderPutsNameIntoBaptismAndCommunionCards() {
        // "Janet" holds the placeholder "Jane": the name must still go in once
        Profile(name = "Janet").save()
        // A profile whose name contains a placeholder word checks that the decider inserts the
        // name once, without replacing part of it.
        val categories = Robolectric.buildActivity(MainCategoriesActivity::class.java).setup().get()
        // Shortens the string-resource lookups used in the expected text lists.
        val s = { id: Int -> app.getString(id) }
        val cards = mapOf(
            R.id.baptisminvitationrecyclerview to listOf(s(R.string.templateyouareinvited),
                s(R.string.templatebaptism), "Janet", s(R.string.templatejoinus)),
            R.id.communioninvitationrecyclerview to listOf(s(R.string.templatecommuniontwo),
                s(R.string.templateyouareinvited), s(R.string.templatecommunion), "Janet", s(R.string.templatejoinus)))
        // mapOf keeps insertion order, so the baptism row runs first. Both runs tap the same
        // categories activity and read its next started intent.
        for ((row, texts) in cards) {
            tap(categories, row, 1)
            val decider = Robolectric.buildActivity(DeciderActivity::class.java, next(categories)).setup().get()
            decider.findViewById<View>(R.id.createbutton).performClick()
            val editor = next(decider)
            // Both categories open the same portrait editor, and the decider finishes behind it.
            assertEquals(ContentBaptismPortraitActivity::class.java.name, editor.component!!.className)
            assertTrue(decider.isFinishing)
            val card = newest().cardjson
            // Only the baptism card's JSON contains "portraitb", which tells the two generated
            // cards apart.
            assertEquals(row == R.id.baptisminvitationrecyclerview, card.contains("portraitb"))
            val objects = JSONObject(card).getJSONArray("objects")
            // optString gives "" for objects without text, such as pictures, and ifEmpty drops
            // those, leaving only the text objects in page order.
            val shown = (0 until objects.length()).mapNotNull { objects.getJSONObject(it).optString("text").ifEmpty { null } }
            // Every card ends with the same three lines, date and time and two address lines,
            // after the category-specific texts, the name appearing once.
            assertEquals(texts + listOf(s(R.string.templatedateandtime), s(R.string.templateaddresslineone),
                s(R.string.templateaddresslinetwo)), shown)
        }
    }
}
