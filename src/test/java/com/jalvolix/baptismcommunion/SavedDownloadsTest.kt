/*
 * Robolectric tests of the saved-card and downloads screens, working on real files written under
 * the app's files dir. SavedJSON holds each saved card as a PNG plus a JSON file of the same base
 * name, and Downloads holds exported cards. Lists are checked by forcing a 1080×1920 layout and
 * reading each RecyclerView row. Clicks are followed through the intents each activity starts,
 * read one at a time from its shadow. Shared and viewed files are expected as the FileProvider's
 * content URIs, so setUp empties FileProvider's static root cache before each test. Waits on
 * Picasso use real sleeps as well as advancing the main looper.
 */
package com.jalvolix.baptismcommunion

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SavedDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val saved = File(app.filesDir, "SavedJSON")
    private val downloads = File(app.filesDir, "Downloads")

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Profile().apply { nilavaram = "ilavasam" }.save()
        // FileProvider caches its roots statically, and each test gets a new files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each round sleeps 50 ms of real time for background threads, then runs the main looper 300
     * ms ahead, so four rounds give 200 ms real and 1200 ms of looper time. drawn repeats this up
     * to 20 times and stops at the first round that finds a drawable, so it waits about 4 s of
     * sleep before returning false.
     */
    private fun idle() = repeat(4) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

    // Picasso decodes on its own thread: wait for it on a busy machine.
    private fun drawn(iv: ImageView) = (1..20).any { idle(); iv.drawable != null }

    /**
     * Writes a real w by h bitmap so rows and viewers can read its size. The quality 90 matters
     * only for JPEG, since PNG is lossless. The last-modified time is set after writing, and it is
     * the time the lists are expected to sort by, newest first.
     */
    private fun png(f: File, w: Int, h: Int, time: Long, fmt: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) {
        f.parentFile!!.mkdirs()
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(fmt, 90, it) }
        f.setLastModified(time)
    }

    private fun rows(a: Activity): List<View> {
        idle()
        val root = a.window.decorView
        // Measuring and placing the decor view at 1080×1920 makes the RecyclerView lay out its
        // rows. A row that is not laid out, such as one past the bottom edge, has no view holder
        // and fails the !! below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Pops the activity's next started intent. Because the return type is non-null, Kotlin throws
     * NullPointerException right here when nothing was started.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    private fun show(name: String) = Robolectric.buildActivity(ShowActivity::class.java,
        Intent(app, ShowActivity::class.java).putExtra("filename", name)).setup().get()

    private fun uri(name: String) = "content://com.jalvolix.baptismcommunion.provider/downloads/$name"

    @Test
    fun savedCardOpensInEditor() {
        png(File(saved, "Anna.png"), 40, 60, 1_000_000_000_000)
        File(saved, "Anna.json").writeText("{}")
        png(File(saved, "Ben.png"), 40, 60, 1_700_000_000_000)
        File(saved, "Ben.json").writeText("{}")
        val list = Robolectric.buildActivity(SavedCardsActivity::class.java).setup().get()
        val rows = rows(list)
        // Anna.png got the older time, so Ben first means newest first. Rows show the base name
        // without its extension.
        assertEquals(listOf("Ben", "Anna"), rows.map { text(it, R.id.image_name) })
        assertEquals(Utils.getDateAndTime(1_000_000_000_000), text(rows[1], R.id.filedate))
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)

        rows[0].performClick()
        val decide = started(list)
        assertEquals(DeciderSavedActivity::class.java.name, decide.component!!.className)
        // The decider gets the card's base name, without .png or .json, and passes the same name
        // on to the editor.
        assertEquals("Ben", decide.getStringExtra("jsonfilename"))
        val decider = Robolectric.buildActivity(DeciderSavedActivity::class.java, decide).setup().get()
        assertTrue(drawn(decider.findViewById(R.id.templatepreview)))
        val edit = decider.findViewById<Button>(R.id.createbutton)
        assertEquals(app.getString(R.string.edit), edit.text.toString())
        edit.performClick()
        val editor = started(decider)
        assertEquals(ContentPortraitSavedActivity::class.java.name, editor.component!!.className)
        assertEquals("Ben", editor.getStringExtra("jsonfilename"))
    }

    @Test
    fun deleteHintThenLongPressDeletesSavedCard() {
        png(File(saved, "Anna.png"), 40, 60, 1_000_000_000_000)
        File(saved, "Anna.json").writeText("{}")
        val first = Robolectric.buildActivity(SavedCardsActivity::class.java).setup().get()
        rows(first)
        // The first opening shows a hint dialog, and its okay button dismisses it. The count taken
        // after that lets the second opening prove it shows no new dialog before the long press.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.okaybutton).performClick()
        val hints = ShadowDialog.getShownDialogs().size

        val list = Robolectric.buildActivity(SavedCardsActivity::class.java).setup().get()
        val row = rows(list)[0]
        assertEquals(hints, ShadowDialog.getShownDialogs().size)
        assertTrue(row.performLongClick())
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.deletecard), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(saved, "Anna.png").exists())
        assertEquals(app.getString(R.string.card_delete_success), ShadowToast.getTextOfLatestToast())
        assertEquals(SavedCardsActivity::class.java.name, started(list).component!!.className)
    }

    /** card1.png, card2.jpeg and card3.pdf in Downloads, oldest first. */
    private fun threeDownloads() {
        png(File(downloads, "card1.png"), 30, 50, 1_000_000_000_000)
        png(File(downloads, "card2.jpeg"), 20, 70, 1_100_000_000_000, Bitmap.CompressFormat.JPEG)
        File(downloads, "card3.pdf").writeText("%PDF-1.4\n%%EOF\n")
        // Set after the write, as png does for the images, since writing sets the time to now.
        File(downloads, "card3.pdf").setLastModified(1_200_000_000_000)
    }

    @Test
    fun downloadsListOpensShow() {
        threeDownloads()
        val list = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val rows = rows(list)
        assertEquals(listOf("card3.pdf", "card2.jpeg", "card1.png"), rows.map { text(it, R.id.image_name) })
        // Dimensions read height first: card2 was made 20 wide and 70 high and shows 70 x 20. The
        // PDF shows an empty string.
        assertEquals(listOf("", "70 x 20", "50 x 30"), rows.map { text(it, R.id.filedimensions) })
        assertEquals(Utils.getFileSize(File(downloads, "card2.jpeg").length()), text(rows[1], R.id.filesize))
        assertEquals(Utils.getDateAndTime(1_000_000_000_000), text(rows[2], R.id.filedate))

        rows[2].performClick()
        val next = started(list)
        assertEquals(ShowActivity::class.java.name, next.component!!.className)
        assertEquals("card1.png", next.getStringExtra("filename"))
    }

    @Test
    fun showViewsEmailsSharesAndDeletes() {
        threeDownloads()
        // Each pass builds a new ShowActivity, and the share type follows the file extension. The
        // PDF comes last, so continue skips its viewer checks and ends the loop.
        for ((name, type) in listOf("card1.png" to "image/png", "card2.jpeg" to "image/jpeg", "card3.pdf" to "application/pdf")) {
            val s = show(name)
            s.findViewById<View>(R.id.sharecard).performClick()
            val chooser = started(s)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(type, share.type)
            assertEquals(uri(name), share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
            if (name == "card3.pdf") continue
            s.findViewById<View>(R.id.viewcard).performClick()
            val view = started(s)
            assertEquals(ImageViewerActivity::class.java.name, view.component!!.className)
            // The viewer gets the file's absolute path, not the content URI used for sharing.
            assertEquals(File(downloads, name).path, view.getStringExtra("imageurl"))
            val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, view).setup().get()
            assertTrue(drawn(viewer.findViewById(R.id.previewimage)))
        }

        // Robolectric resolves the SEND intent itself (not its mailto selector), so the mail app takes SEND.
        val mail = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val s = show("card1.png")
        s.findViewById<View>(R.id.emailcard).performClick()
        val email = started(s)
        assertEquals(Intent.ACTION_SEND, email.action)
        // The mailto selector narrows the choice to mail apps on a device, while the file still
        // travels as EXTRA_STREAM.
        assertEquals("mailto:", email.selector!!.data.toString())
        assertEquals(uri("card1.png"), email.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())

        s.findViewById<View>(R.id.deletecard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(downloads, "card1.png").exists())
        assertEquals(app.getString(R.string.filedeletesuccess), ShadowToast.getTextOfLatestToast())
        assertEquals(DownloadsActivity::class.java.name, started(s).component!!.className)
        assertTrue(s.isFinishing)
    }

    @Test
    fun viewPdfWithAndWithoutViewer() {
        File(downloads, "card3.pdf").apply { parentFile!!.mkdirs() }.writeText("%PDF-1.4\n%%EOF\n")
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException from
        // startActivity when no activity handles the intent. In that case ShowActivity is expected
        // to show the pdf_install toast and start nothing.
        shadowOf(app).checkActivities(true)
        val s = show("card3.pdf")
        s.findViewById<View>(R.id.viewcard).performClick()
        assertEquals(app.getString(R.string.pdf_install), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(s).nextStartedActivity)

        // with a viewer there (a device finds it through the provider's type; the host doesn't look)
        shadowOf(app).checkActivities(false)
        s.findViewById<View>(R.id.viewcard).performClick()
        val view = started(s)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri("card3.pdf"), view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Still one toast: the second click, made while starts are recorded unchecked, shows none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun unknownFileTypeIsNotShared() {
        File(downloads, "notes.txt").apply { parentFile!!.mkdirs() }.writeText("x")
        val s = show("notes.txt")
        s.findViewById<View>(R.id.sharecard).performClick()
        // A .txt file is none of the png, jpeg or pdf types shared above, so it gets the
        // fileopenerror toast instead of a chooser.
        assertEquals(app.getString(R.string.fileopenerror), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(s).nextStartedActivity)
    }

    @Test
    fun emptyListsShowTextAndAddButtonOpensProfileFirstThenSavedProfile() {
        val cards = Robolectric.buildActivity(SavedCardsActivity::class.java).setup().get()
        // Nothing is written to SavedJSON or Downloads in this test, so both lists start empty and
        // show their empty text.
        assertEquals(app.getString(R.string.savedcards_empty), cards.findViewById<TextView>(R.id.empty).text.toString())
        assertEquals(View.VISIBLE, cards.findViewById<View>(R.id.empty).visibility)

        val first = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.nodownloads), first.findViewById<TextView>(R.id.empty).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.empty).visibility)
        first.findViewById<View>(R.id.fabadd).performClick()
        assertEquals(ProfileActivity::class.java.name, started(first).component!!.className)
        // The same add button opens a different screen on this second list, built after the first
        // click, so these two checks must run in this order.
        val later = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        later.findViewById<View>(R.id.fabadd).performClick()
        assertEquals(SavedProfileActivity::class.java.name, started(later).component!!.className)
    }

    @Test
    fun rateDialogOnFirstLaunchLaterBringsItBackThreeLaunchesOn() {
        File(downloads, "card1.png").apply { parentFile!!.mkdirs() }.writeText("x")
        // Counts only a showing dialog that has a rate button, so a dismissed rate dialog or
        // another dialog from an earlier launch reads as null.
        fun rateDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.ratebutton) != null }
        show("card1.png")
        // Choosing later on the first launch keeps the dialog away on launches two and three; it
        // returns on the fourth, three launches on.
        rateDialog()!!.findViewById<View>(R.id.laterbutton).performClick()
        repeat(2) { show("card1.png"); assertNull(rateDialog()) }
        val fourth = show("card1.png")
        rateDialog()!!.findViewById<View>(R.id.ratebutton).performClick()
        // Rating opens the app's Play Store page by its package id, and after that the fifth
        // launch shows no dialog.
        assertEquals("https://play.google.com/store/apps/details?id=com.jalvolix.baptismcommunion", started(fourth).data.toString())
        val fifth = show("card1.png")
        assertNull(rateDialog())
        fifth.onBackPressedDispatcher.onBackPressed()
        assertTrue(fifth.isFinishing)
    }
}
