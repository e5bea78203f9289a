/*
 * Hosts a full-screen WebView that runs a bundled HTML card editor, reopens a card saved earlier
 * and lets the page save or export its work. The page calls back through the "Android" bridge
 * (WebAppInterface). Through it, the page reads the saved JSON named by the "jsonfilename" extra,
 * reads the profile's card JSON and exports the canvas as PNG, JPEG, PDF or a named saved card.
 * Picking an image for the page goes through the WebChromeClient's file chooser, then the cropper
 * in onActivityResult, and ends with a script that adds the cropped image to the canvas. Every
 * handler works on the same state: the newest Profile row, receivedjson and mWebView. Most exports
 * write into filesDir/Downloads, then open DownloadsActivity and finish this activity.
 */
package com.jalvolix.baptismcommunion

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentPortraitSavedActivity : AppCompatActivity() {
    private var mWebView: WebView? = null
    private var adView: MaxAdView? = null
    private var profile: Profile? = null
    /**
     * Request code for the image picker, so onActivityResult can tell the picker's result apart
     * from the cropper's result.
     */
    val SELECT_IMAGE_CODE = 4421
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    private var jsonvalue:String?=null
    /**
     * Base name of the saved card, without the ".json" extension. It names the file
     * loadJSONFromFolder reads and pre-fills the name field in saveall's dialog.
     */
    private var receivedjson:String?=null

    companion object {
        // WebView of the most recently created instance while it lives, reachable from outside the activity
        var sWebView: WebView? = null
        /**
         * Needs a live instance: sWebView!! throws if no activity has been created yet or the last
         * one was destroyed.
         */
        fun loadUrl(url: String?) {
            sWebView!!.loadUrl(url!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)
        val decorView = window.decorView
        // These flags are set once here, and onWindowFocusChanged sets them again each time the
        // window regains focus.
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Back asks for confirmation. Yes opens MainActivity and finishes this activity; No only
        // closes the dialog, so the user stays in the editor.
        onBackPressedDispatcher.addCallback(this) {
            AlertDialog.Builder(this@ContentPortraitSavedActivity)
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
                .setPositiveButton(R.string.yes) { _, _ ->
                    startActivity(Intent(this@ContentPortraitSavedActivity, MainActivity::class.java))
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        receivedjson = intent.getStringExtra("jsonfilename")

        // Takes the Profile with the highest id and then loads it again by that id. At least one
        // Profile row must exist, or the .id access fails.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(
            Profile::class.java
        ).where("id = ?", id).executeSingle()
        mWebView = findViewById(R.id.webview)
        sWebView = mWebView
        setUpWebViewDefaults(mWebView!!)
        // The banner loads only when nilavaram is not "kaasu". onDestroy checks the same
        // condition, so adView is non-null whenever it is destroyed.
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView!!.loadAd()
        }
        if (mWebView != null) {
            // Scripts in the page reach WebAppInterface's @JavascriptInterface methods as
            // window.Android.
            mWebView!!.addJavascriptInterface(WebAppInterface(this), "Android")
        }
        if (mWebView != null) {
            mWebView!!.webChromeClient = object : WebChromeClient() {
                fun onPageFinished(view: WebView, url: String) {
                    mWebView?.loadUrl("javascript:myJavaScriptFunc('" + jsonvalue + "')")
                }
                // Keeps the WebView's callback and opens a chooser whose main choice is
                // ACTION_GET_CONTENT for images, with the gallery ACTION_PICK intent as an extra
                // option. The picked image comes back to onActivityResult under SELECT_IMAGE_CODE.
                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    mFilePathCallback = filePathCallback
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.type = "image/*"
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    intent.type = "image/*"
                    val chooserIntent = Intent.createChooser(contentSelectionIntent,resources.getString(R.string.chooseimage))
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
                    startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }
            }
        }
        // Loads the editor page only while the WebView has no URL yet, passing the device language
        // as the lang query parameter.
        if (mWebView?.url == null) {
            mWebView?.loadUrl("file:///android_asset/indexportraitsaved.html?lang="+Locale.getDefault().language)
        }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess = true
        // A plain WebViewClient keeps page navigation inside this WebView.
        mWebView!!.webViewClient = WebViewClient()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // A picked image goes straight to the cropper, which outputs PNG. Its result comes
                // back to this method under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val fileUri = result.uri
                val file = File(filesDir, "Photos")
                Log.e("myfilename",file.toString())

                file.mkdirs()
                // The name is fixed, so each crop overwrites the previous copy in filesDir/Photos.
                val filename = "photo1.png"
                val photo = File(file, filename)
                savePhoto(photo, fileUri)
                Log.e("myfilelocation",fileUri.toString())
                // The script loads the cropper's own URI, not the copy made above. scaleToWidth
                // runs last and decides the final size: a 400x200 image becomes 200x100 after
                // scaleToHeight, then 100x50 after scaleToWidth. The page's save() then runs on
                // the updated canvas.
                mWebView!!.evaluateJavascript("""
    fabric.Image.fromURL('$fileUri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()) { }
            }
        }
    }
    inner class WebAppInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }
        @JavascriptInterface
        fun getlogojson(): String {
            // Throws if profile was not loaded in onCreate.
            return profile!!.cardjson
        }
        @JavascriptInterface
        fun loadJSONFromFolder(): String? {
            val json: String?
            try {
                val folder = File(filesDir.absolutePath + "/SavedJSON/")
                val file = File(folder, receivedjson + ".json")
                // For example, receivedjson "../x" resolves to filesDir/x.json, which fails the
                // check.
                if (!isInsideFolder(folder, file)) {
                    throw IOException("Invalid file name: $receivedjson")
                }
                val inputStream: InputStream = FileInputStream(file)
                // The whole file is read into one buffer sized by available().
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }
        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // The name has one-second resolution, so two exports within the same second get the
            // same name and the second overwrites the first.
            val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val picturename = getString(R.string.filenameprefix) + timeStamp + ".png"
            val file = File(filesDir,"Downloads")
            file.mkdirs()
            val photo = File(file, picturename)
            try {
                val fos = FileOutputStream(photo)
                decodedImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }
        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val picturename = getString(R.string.filenameprefix) + timeStamp + ".jpeg"
            val file = File(filesDir,"Downloads")
            file.mkdirs()
            val photo = File(file, picturename)
            try {
                val fos = FileOutputStream(photo)
                decodedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }
        @JavascriptInterface
        fun saveall( templatedata : String?, screenshot: String?){
            // The template is stored in the database before the dialog appears. Cancel keeps that
            // update but writes no files.
            profile!!.savedjson = templatedata!!
            profile!!.save()

            val edittext =  EditText(this@ContentPortraitSavedActivity)
            // The dialog opens with the current card name. Keeping it overwrites that card's
            // files, and a new name creates a second pair of files while the old pair stays.
            edittext.setText(receivedjson)
            AlertDialog.Builder(this@ContentPortraitSavedActivity)
                .setTitle(R.string.entercardname)
                .setView(edittext)
                .setPositiveButton(R.string.okay){_,_->
                    val cardname = edittext.text.toString()
                    // saveJSON writes profile.savedjson, so the assignment above must run before
                    // it.
                    saveJSON(cardname)
                    saveScreenshot(screenshot,cardname)
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }
        @JavascriptInterface
        fun PDFDownloader(imageString :String?){
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val file = File(filesDir,"Temp")
            file.mkdirs()
            val filename = "downloadtemp.png"
            val photo = File(file, filename)
            try {
                val fos = FileOutputStream(photo)
                decodedImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()
            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
    fun DownloadPDF(){
        val bitmap = BitmapFactory.decodeFile("$filesDir/Temp/downloadtemp.png")
        val pdfDocument = PdfDocument()
        // The page size equals the bitmap's pixel size, and the bitmap is drawn unscaled at the
        // origin. A 1080x1920 image makes a 1080x1920-point page.
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        page.canvas.drawBitmap(bitmap, 0F, 0F, null)
        pdfDocument.finishPage(page)
        val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
        val pdfname = getString(R.string.filenameprefix)+timeStamp+".pdf"
        val directory_path = "$filesDir/Downloads"
        File(directory_path).mkdirs()
        try {
            // use closes the stream even if writeTo throws, and the document is closed after it
            // either way.
            FileOutputStream("$directory_path/$pdfname").use { pdfDocument.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        pdfDocument.close()
    }

    /**
     * Copies the URI's content in 100 KB chunks. FileOutputStream truncates an existing file, so
     * old content never remains after the new bytes.
     */
    private fun savePhoto(photo: File?, uri: Uri?) {
        try {
            var fis = contentResolver.openInputStream(uri!!)
            if (!photo!!.exists()) {
                photo.createNewFile()
            }
            val fos = FileOutputStream(photo)
            var bytesRead = 0
            val buf = ByteArray(100 * 1024)
            while (fis!!.read(buf).also { bytesRead = it } != -1) {
                fos.write(buf.copyOfRange(0, Math.max(0, bytesRead)))
            }
            fis.close()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Writes profile.savedjson to SavedJSON/<filename>.json, replacing any earlier file with that
     * name. A name that escapes the folder is logged and nothing is written.
     */
    fun saveJSON(filename : String) {
        val file = File(filesDir, "SavedJSON")
        if (!file.exists()) {
            file.mkdirs()
        }
        val myfilename = "$filename.json"
        val myExternalFile = File(file, myfilename)
        try {
            if (!isInsideFolder(file, myExternalFile)) {
                throw IOException("Invalid file name: $myfilename")
            }
            myExternalFile.createNewFile()
            val fos = FileOutputStream(myExternalFile)
            val myOutWriter = OutputStreamWriter(fos)
            myOutWriter.append(profile!!.savedjson)
            myOutWriter.close()
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }
    /**
     * Saves a PNG preview under the same base name, next to the card's JSON. The success toast
     * shows only when the write finished without an exception.
     */
    fun saveScreenshot(imageString : String?, filename : String) {
        val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
        val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val myfilename = "$filename.png"
        val file = File(filesDir, "SavedJSON")
        file.mkdirs()
        val photo = File(file, myfilename)
        try {
            if (!isInsideFolder(file, photo)) {
                throw IOException("Invalid file name: $myfilename")
            }
            val fos = FileOutputStream(photo)
            decodedImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Toast.makeText(this,R.string.card_save_success, Toast.LENGTH_SHORT).show()
    }
    private fun isInsideFolder(folder: File, file: File): Boolean {
        // Canonical paths resolve ".." and links. The trailing separator keeps a sibling such as
        // "SavedJSONx/a" from passing as being inside "SavedJSON".
        val folderPath = folder.canonicalPath + File.separator
        return file.canonicalPath.startsWith(folderPath)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only while it still points at this instance's WebView, so a
        // newer instance's reference is kept.
        if (sWebView === mWebView) sWebView = null
        if (profile?.nilavaram != "kaasu") {
            adView!!.destroy()
        }
    }
}
