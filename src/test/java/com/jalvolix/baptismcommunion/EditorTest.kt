/*
 * Exercises the two card editors by calling the bridge object each one registers on its WebView
 * under "Android", in the same way the page's buttons do. Before each test a Profile is saved with
 * a template from assets as its cardjson, and the editors read that newest row. Exports must write
 * into files/Downloads, finish the editor and start DownloadsActivity. Saving a card writes a
 * .json and .png pair under SavedJSON that the saved editor reads back by name. The HostPdf shadow
 * replaces PdfDocument's natives so PDF export can run on the JVM.
 */
package com.jalvolix.baptismcommunion

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.Locale

/**
 * The card editors (jobs 6 and 7) driven through their bridge object "Android", as the page's
 * buttons call it, on a Profile made from a template in assets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorTest.HostPdf::class])
class EditorTest {
    /** The host has no PDF natives: gives PdfDocument a document, a page canvas of the host and a stand-in body. */
    @Implements(PdfDocument::class)
    class HostPdf {
        /**
         * Returns a fixed handle. The other shadowed natives here ignore it.
         */
        @Implementation
        protected fun nativeCreateDocument(): Long = 1

        /**
         * Writes a minimal PDF header and EOF marker instead of the page, which is what the export
         * test checks with startsWith("%PDF").
         */
        @Implementation
        protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
            out.write("%PDF-1.4\n%%EOF\n".toByteArray())

        companion object {
            // nativeStartPage is static in PdfDocument, hence the companion and @JvmStatic. It
            // returns a raster canvas handle from Canvas.nInitRaster with no bitmap, so the
            // editor's page drawing goes to a canvas that works on the host.
            @JvmStatic
            @Implementation
            protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
                ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType!!, 0L))
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun profile() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // This row becomes the newest Profile, which the editors load. Its nilavaram is
        // "ilavasam".
        Profile().apply {
            name = "Anna"
            nilavaram = "ilavasam"
            cardjson = app.assets.open("baptisminvitation1.json").bufferedReader().readText()
        }.save()
    }

    /**
     * Encodes a 60 by 90 bitmap in the given format as base64 without line breaks, the form in
     * which the tests pass picture data to the bridge's export and save methods.
     */
    private fun picture(format: Bitmap.CompressFormat): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(format, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Starts an editor, checks the page it loads and hands back the activity and its bridge. */
    private fun <A : Activity> editor(intent: Intent, page: String): Pair<A, Any> {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // The page url carries the default locale's language as lang, for example ?lang=en under
        // an English locale.
        assertEquals("file:///android_asset/$page?lang=" + Locale.getDefault().language, webView.lastLoadedUrl)
        // Returns the object the activity registered under "Android"; callers cast it to that
        // editor's WebAppInterface.
        return activity to webView.getJavascriptInterface("Android")
    }

    private fun baptismEditor() = editor<ContentBaptismPortraitActivity>(
        Intent(app, ContentBaptismPortraitActivity::class.java), "indexbaptismportrait.html")

    /** Runs one export and checks that the editor closes into DownloadsActivity. */
    private fun export(activity: Activity, call: () -> Unit): Intent {
        call()
        // Idling runs work the export posted to the main thread before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadsActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
        return next
    }

    /**
     * Sorted names in files/Downloads. list() gives null when the folder is missing, and the !!
     * then fails the test.
     */
    private fun downloads() = File(app.filesDir, "Downloads").list()!!.sorted()

    @Test
    fun exportsLandInDownloadsAndDownloadsListsThem() {
        // PDF first, before any other export made files/Downloads
        val (pdfEditor, pdfBridge) = baptismEditor()
        export(pdfEditor) {
            (pdfBridge as ContentBaptismPortraitActivity.WebAppInterface).PDFDownloader(picture(Bitmap.CompressFormat.PNG))
        }
        val pdf = downloads().single()
        // The name must be "Invitation_", eight digits, an underscore, six digits and ".pdf". The
        // failure message is the name itself.
        assertTrue(pdf, pdf.matches(Regex("Invitation_\\d{8}_\\d{6}\\.pdf")))
        assertTrue(File(app.filesDir, "Downloads/$pdf").readText().startsWith("%PDF"))

        val (pngEditor, pngBridge) = baptismEditor()
        // savePNG also takes a size string, while saveJPEG and PDFDownloader take only the
        // picture.
        export(pngEditor) {
            (pngBridge as ContentBaptismPortraitActivity.WebAppInterface).savePNG(picture(Bitmap.CompressFormat.PNG), "1200x1800")
        }
        val (jpegEditor, jpegBridge) = baptismEditor()
        val toDownloads = export(jpegEditor) {
            (jpegBridge as ContentBaptismPortraitActivity.WebAppInterface).saveJPEG(picture(Bitmap.CompressFormat.JPEG))
        }
        val files = downloads()
        // Comparing only extensions keeps the check independent of the time-based names. Three
        // entries means that no export replaced another.
        assertEquals(listOf(".jpeg", ".pdf", ".png"), files.map { it.substring(it.lastIndexOf('.')) }.sorted())
        files.filter { !it.endsWith(".pdf") }.forEach {
            // The PNG and JPEG exports must decode as images; the PDF was checked above.
            assertNotNull(it, BitmapFactory.decodeFile(File(app.filesDir, "Downloads/$it").path))
        }
        val list = Robolectric.buildActivity(DownloadsActivity::class.java, toDownloads).setup().get()
        // DownloadsActivity, built from the intent the last export started, lists all three files.
        assertEquals(3, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        // the saved editor's PDF, also as the first export
        File(app.filesDir, "Downloads").deleteRecursively()
        // With the folder deleted, the saved editor's PDF export must create it again, as the
        // first export did.
        val (savedEditor, savedBridge) = editor<ContentPortraitSavedActivity>(
            Intent(app, ContentPortraitSavedActivity::class.java).putExtra("jsonfilename", "card"),
            "indexportraitsaved.html")
        export(savedEditor) {
            (savedBridge as ContentPortraitSavedActivity.WebAppInterface).PDFDownloader(picture(Bitmap.CompressFormat.PNG))
        }
        assertTrue(downloads().single().endsWith(".pdf"))
    }

    @Test
    fun savedCardReopensInSavedEditorAndNameMustStayInFolder() {
        // A minimal card JSON, so the saved file can be compared with it exactly.
        val card = """{"version":"5.3.0","objects":[{"type":"textbox","text":"Anna"}]}"""
        val (_, bridge) = baptismEditor()
        (bridge as ContentBaptismPortraitActivity.WebAppInterface).saveall(card, picture(Bitmap.CompressFormat.PNG))
        // saveall asks for a card name in a dialog, which appears only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.entercardname), shadowOf(dialog).title)
        // Confirming with the field untouched saves the card under the cardnamedefault string.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.card_save_success), ShadowToast.getTextOfLatestToast())
        val name = app.getString(R.string.cardnamedefault)
        // The JSON is written unchanged, next to a decodable PNG: the pair that SavedCardsActivity
        // lists by its .png.
        assertEquals(card, File(app.filesDir, "SavedJSON/$name.json").readText())
        assertNotNull(BitmapFactory.decodeFile(File(app.filesDir, "SavedJSON/$name.png").path))

        // DeciderSavedActivity's Edit opens the saved editor with the card's name
        val decider = Robolectric.buildActivity(DeciderSavedActivity::class.java,
            Intent(app, DeciderSavedActivity::class.java).putExtra("jsonfilename", name)).setup().get()
        // The create button starts ContentPortraitSavedActivity and passes the card's name on.
        decider.findViewById<Button>(R.id.createbutton).performClick()
        val toEditor = shadowOf(decider).nextStartedActivity
        val (_, saved) = editor<ContentPortraitSavedActivity>(toEditor, "indexportraitsaved.html")
        // loadJSONFromFolder returns the stored text for that name.
        assertEquals(card, (saved as ContentPortraitSavedActivity.WebAppInterface).loadJSONFromFolder())

        // a name that leaves SavedJSON is refused, though files/x.json is there
        File(app.filesDir, "x.json").writeText(card)
        // Intent(toEditor) copies the extras, so only the name changes. "../x" would resolve to
        // files/x.json, and the bridge must return null for it.
        val (_, outside) = editor<ContentPortraitSavedActivity>(
            Intent(toEditor).putExtra("jsonfilename", "../x"), "indexportraitsaved.html")
        assertNull((outside as ContentPortraitSavedActivity.WebAppInterface).loadJSONFromFolder())
    }
}
