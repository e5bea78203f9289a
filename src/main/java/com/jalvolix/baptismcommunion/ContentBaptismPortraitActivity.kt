/*
 * Runs a full-screen WebView that hosts a local HTML card editor for the newest stored Profile
 * row, and connects it to native file, image and dialog work. onCreate loads the profile, sets up
 * the WebView, exposes WebAppInterface to page script as "Android" and loads
 * indexbaptismportrait.html with the device language. A page file input opens a system image
 * chooser, then the cropper, and the cropped image is added back into the page's fabric canvas.
 * Page script calls the bridge to read profile fields, to export PNG, JPEG or PDF into
 * files/Downloads before switching to DownloadsActivity, or to save the card JSON and a screenshot
 * under files/SavedJSON. The profile field is read by the bridge getters and by saveall, so it
 * must be loaded before the page calls them.
 */
package com.jalvolix.baptismcommunion

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class ContentBaptismPortraitActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult uses to tell the chooser result apart from the cropper
     * result; it must differ from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, or the first branch
     * there would also catch crop results.
     */
    val SELECT_IMAGE_CODE = 4421
    private var mWebView: WebView? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var jsonvalue: String? = null
    /**
     * Set once in onCreate and then shared with the bridge methods, which dereference it with !!,
     * so they assume a profile row was found.
     */
    private var profile: Profile? = null
    /**
     * Initialised only when the profile's nilavaram is not "kaasu"; onDestroy repeats the same
     * test before destroy(), so the two checks must stay identical or destroy() reaches an
     * uninitialised lateinit.
     */
    private lateinit var adView : MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)
        // hide navigation bar and status bar
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // register back callback on back button press
        onBackPressedDispatcher.addCallback(this) {
            // The confirmation dialog replaces the default back action, so back never leaves the
            // editor directly; Yes opens MainActivity and finishes this activity, and No only
            // closes the dialog.
            AlertDialog.Builder(
                this@ContentBaptismPortraitActivity // need to use label of the class due to being inside this block
            )
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
                .setPositiveButton(R.string.yes) { _, _ ->
                    startActivity(Intent(this@ContentBaptismPortraitActivity, MainActivity::class.java))
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        // select the latest profile
        val updateid = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        // The query above takes the row with the highest id as the latest profile; this line
        // fetches that same row again by its id and keeps it in profile.
        profile = Select().from(Profile::class.java).where("id = ?", updateid).executeSingle<Profile>()

        // set up webview
        mWebView = findViewById(R.id.webview)
        // The companion keeps this WebView so loadUrl can reach it from outside; it holds the last
        // created instance until that instance is destroyed.
        sWebView = mWebView

        // set up webview and access to view
        setUpWebViewDefaults(mWebView!!)

        // Uses Kotlin's nullable String.equals, so a null profile or null nilavaram compares as
        // not equal and the banner still loads; only the exact value "kaasu" skips the ad.
        if(!profile?.nilavaram.equals("kaasu")){
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }

        // set JS interface
        mWebView?.addJavascriptInterface(WebAppInterface(this), "Android")

        // set web chrome client and loadurl
        val webChromeClient = object : WebChromeClient() {

            // open an image chooser for file inputs of the page
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Keeps the callback the page handed over for this file input.
                mFilePathCallback = filePathCallback
                // The chooser's main option is ACTION_GET_CONTENT for any image type; an
                // ACTION_PICK on the external image store is added as an extra initial choice, and
                // the title comes from R.string.chooseimage.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.type = "image/*"

                val intentArray: Array<Intent> = arrayOf(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                })
                val chooserIntent: Intent = Intent.createChooser(contentSelectionIntent, resources.getString(R.string.chooseimage))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                // the return result is received in onActivityResult
                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }

            fun onPageFinished(view: WebView?, url: String?) {
                mWebView?.loadUrl("javascript:myJavaScriptFunc('" + jsonvalue + "')")
            }
        }

        mWebView?.webChromeClient = webChromeClient

        // The page is loaded only while the WebView has no URL yet; the query string carries the
        // device language code, for example lang=en for an English locale.
        if(mWebView?.url == null){
            mWebView?.loadUrl("file:///android_asset/indexbaptismportrait.html?lang=" + Locale.getDefault().language)
        }

    }

    /**
     * Whenever the window regains focus, for example after the back dialog or the chooser closes,
     * the bars are hidden again; with immersive sticky, a swipe shows them only for a short time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * JavaScript must be on for the page script and the Android bridge, and the file access
     * settings let the page, loaded from a file URL, read other file URLs. The client is set on
     * mWebView, which is the same object onCreate passes in. A plain WebViewClient makes the
     * WebView open links itself.
     */
    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings

        // enable JavaScript
        settings.javaScriptEnabled = true

        // allow access to file uri
        settings.allowFileAccessFromFileURLs = true

        // allow universal access to file uri
        settings.allowUniversalAccessFromFileURLs = true

        // allow access to file uri
        settings.allowFileAccess = true

        mWebView!!.webViewClient = WebViewClient()
    }



    /**
     * Handles two steps in a row: the chooser result starts the cropper, and the cropper result is
     * saved and added to the page. Any result other than RESULT_OK is ignored, so cancelling
     * either step leaves the page unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {

            // case 1: gallery intent result
            if (requestCode == SELECT_IMAGE_CODE) {
                // The picked image URI goes to the cropper, which shows guidelines, allows
                // rotation and writes a PNG; its result comes back here under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this@ContentBaptismPortraitActivity)
            }

            // case 2: crop intent result
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val imageUri = result.uri

                // Every crop is copied to the same files/Photos/photo1.png, so each new crop
                // replaces the previous copy.
                val filename = "photo1.png"
                val filesdir = File(filesDir, "Photos")
                Log.e("myfilename", filesdir.toString())
                filesdir.mkdirs()
                val file1 = File(filesdir, filename)

                savePhoto(file1, imageUri)
                Log.e("myfilelocation", imageUri.toString())

                // The script loads the cropper's URI, not file1, into fabric, places it at 50,50,
                // adds it to the page's canvas and calls the page's save(). scaleToWidth runs last
                // and sets the final uniform scale: a 400x200 image becomes 200x100 after
                // scaleToHeight, then 100x50.
                mWebView!!.evaluateJavascript("""
                fabric.Image.fromURL('$imageUri', function(myImg) {
                myImg.set({ left: 50, top: 50});
                myImg.scaleToHeight(100);
                myImg.scaleToWidth(100);
                canvas.add(myImg); 
                canvas.renderAll();
                save();
                });
                """.trimIndent(), { })
            }
        }
    }





    /**
     * Reads files/Temp/downloadtemp.png, so it has to run after PDFDownloader writes that file. It
     * builds a single page whose size in points equals the bitmap's pixel size, so a 1080x1920
     * image gives a 1080x1920 page.
     */
    fun DownloadPDF() {
        val bitmap = BitmapFactory.decodeFile(filesDir.toString() + "/Temp/downloadtemp.png")
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page = document.startPage(pageInfo)
        val canvas: Canvas = page.canvas
        canvas.drawBitmap(bitmap, 0F, 0F, null)
        document.finishPage(page)
        // The name holds day, month and year, then hour, minute and second. Two exports in the
        // same second get the same name, and the later one overwrites the earlier.
        val currentTime = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
        val filename = getString(R.string.filenameprefix) + currentTime + ".pdf"
        val filesdir = filesDir.toString() + "/Downloads"
        // Creates files/Downloads as savePNG and saveJPEG do, so a first export is not lost.
        File(filesdir).mkdirs()
        try {
            FileOutputStream(filesdir + "/" + filename).use { document.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        document.close() // close the document
    }

    // receive uri from cropactivityresult and save photo
    // copy the content behind the uri into the given file
    private fun savePhoto(myfile: File, photouri: Uri) {
        try {
            //get the data behind the uri as a stream
            val stream: InputStream? = contentResolver.openInputStream(photouri)

            if (!myfile.exists()) myfile.createNewFile()

            val outputStream = FileOutputStream(myfile, false)
            val buf = ByteArray(100 * 1024)
            var len: Int

            while (stream!!.read(buf).also { len = it } != -1)
                outputStream.write(buf.copyOfRange(0,max(0,len)))
            stream.close()
            outputStream.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes profile.savedjson, which saveall sets just before it shows the name dialog, to
     * files/SavedJSON/<cardname>.json; an existing card with the same name is overwritten.
     */
    fun saveJSON(cardname: String){

        // create a file in location files/SavedJSON
        val filesdir = File(filesDir, "SavedJSON")
        if (!filesdir.exists()) filesdir.mkdirs()
        val file = File(filesdir, "$cardname.json")

        try {
            // Create the file or update the file if it already exists
            file.createNewFile()
            //Write to file
            val stream = FileOutputStream(file)
            val outputStreamWriter = OutputStreamWriter(stream)
            outputStreamWriter.append(profile!!.savedjson)
            //Close the Text to File
            outputStreamWriter.close()
            //Flush the stream
            stream.flush()
            //Close the stream
            stream.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Decodes the page's base64 image and writes it as <cardname>.png next to the JSON, so each
     * saved card is a pair of name.json and name.png. The toast appears only on success, because
     * the catch block returns first.
     */
    fun saveScreenshot(imgString: String?, cardname: String) {
        val binaryData: ByteArray = Base64.decode(imgString, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.size)
        val newcardname = "$cardname.png"
        // create a file in location files/SavedJSON
        val filesdir = File(filesDir, "SavedJSON")
        filesdir.mkdirs()
        val file = File(filesdir,newcardname)
        // get the image data from the JS and save as file
        try {
            val fileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Toast
            .makeText(
                this@ContentBaptismPortraitActivity,
                R.string.card_save_success,
                Toast.LENGTH_SHORT
            )
            .show()
    }

    /**
     * Clears the shared reference only if it still points at this activity's WebView, so a newer
     * instance's WebView stays reachable through loadUrl.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (sWebView === mWebView) sWebView = null
        if(!profile?.nilavaram.equals("kaasu")){
            adView.destroy()
        }
    }





    inner class WebAppInterface (var mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        /**
         * The getters return the profile's fields unchanged for the page to read.
         */
        @JavascriptInterface
        fun getlogojson(): String? {
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun gettemplatenumber(): Int {
            return profile!!.templatenumber
        }

        @JavascriptInterface
        fun getlogosrc(): String? {
            return profile!!.photo
        }

        @JavascriptInterface
        fun savePNG(imgString: String?, myfilesize: String) {
            val binaryData: ByteArray = Base64.decode(imgString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.size)
            // Date and time to the second go into the name, as for the PDF.
            val currentTime = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val filename = getString(R.string.filenameprefix) + currentTime + ".png"
            // create a file in location files/Downloads
            val filesdir = File(filesDir, "Downloads")
            filesdir.mkdirs()
            val file = File(filesdir,filename)
            // get the image data from the JS and save as file
            try {
                val fileOutputStream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // switch to download activity
            val intent = Intent(this@ContentBaptismPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveJPEG(imgString: String?) {
            val binaryData: ByteArray = Base64.decode(imgString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.size)
            val currentTime = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val filename = getString(R.string.filenameprefix) + currentTime + ".jpeg"
            // create a file in location files/Downloads
            val filesdir = File(filesDir, "Downloads")
            filesdir.mkdirs()
            val file = File(filesdir,filename)
            // get the image data from the JS and save as file
            try {
                val fileOutputStream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // switch to download activity
            val intent = Intent(this@ContentBaptismPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveall(templatedata:String?, screenshot:String?) {
            profile!!.savedjson = templatedata!!
            profile!!.save()

            val inputdialogueedit = EditText(this@ContentBaptismPortraitActivity)
            inputdialogueedit.setText(R.string.cardnamedefault)

            AlertDialog.Builder(this@ContentBaptismPortraitActivity)
                .setTitle(R.string.entercardname)
                .setView(inputdialogueedit)
                .setPositiveButton(R.string.okay
                ) { _, _ ->
                    saveJSON(inputdialogueedit.text
                        .toString())
                    saveScreenshot(screenshot, inputdialogueedit.text
                        .toString())
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }


        @JavascriptInterface
        fun PDFDownloader(imgString: String?) {
            val binaryData: ByteArray = Base64.decode(imgString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.size)
            // create a file in location files/Temp
            val filesdir = File(filesDir, "Temp")
            filesdir.mkdirs()
            val file = File(filesdir,"downloadtemp.png")
            // get the image data from the JS and save as file
            try {
                val fileOutputStream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()
            // switch to download activity
            val intent = Intent(this@ContentBaptismPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

    }




    companion object {

        var sWebView: WebView? = null

        /**
         * Loads a URL in the most recently created editor WebView. sWebView is null before any
         * onCreate and after that instance's onDestroy, and both sWebView and url are dereferenced
         * with !!, so callers must call this only while an editor is alive and must pass a
         * non-null URL.
         */
        fun loadUrl(url: String?) {
            sWebView!!.loadUrl(url!!)
        }
    }



}
