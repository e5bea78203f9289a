/*
 * Lists the files in filesDir/Downloads, newest first, in a two-column grid. When there are none,
 * it shows an empty view and a floating button instead. The button opens SavedProfileActivity if
 * the shared preference "baprofilecreatedstatus" equals "created". Otherwise it writes "created"
 * to that preference and opens ProfileActivity. onCreate must read the preference before
 * initFileNames runs, because the button's listener, set in initRecyclerView, reads
 * profilecreated. A banner ad is loaded, and later destroyed, only when the newest profile's
 * nilavaram is not "kaasu".
 */
package com.jalvolix.baptismcommunion

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.jalvolix.baptismcommunion.adapter.DownloadsRecyclerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.util.Arrays
import java.util.Comparator

class DownloadsActivity : AppCompatActivity() {
     /**
      * Name of the subfolder that initFileNames creates. The same folder is also addressed
      * directly by the literal path "/Downloads".
      */
     var folder_main = "Downloads"
    private var profilecreated: String? = null
    var mSharedPreferences: SharedPreferences? = null
    /**
     * File names in display order. This is the adapter's data, and it is filled only by
     * initFileNames.
     */
    private val mNames = ArrayList<String>()
    private val mImageUrls = ArrayList<String>()
    private var recyclerView: RecyclerView? = null
     private var profile: Profile? = null
    private var fabcreate: FloatingActionButton? = null
    private var emptyview: TextView? = null
    private lateinit var adView: MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Takes the highest id, then reloads that row, so profile is the newest Profile.
        val profiledata = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        val idMax: Long? = profiledata.id
        profile = Select().from(Profile::class.java).where("id = ?", idMax).executeSingle()
        emptyview = findViewById(R.id.empty)
        fabcreate = findViewById(R.id.fabadd)
        // onDestroy repeats this test so the lateinit adView is only touched when it was assigned
        // here.
        if(profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()                   
        }
        mSharedPreferences = getSharedPreferences("baprofiledata", MODE_PRIVATE)
        // Defaults to "" when the key is absent, so on first use the button takes the
        // ProfileActivity branch.
        profilecreated =
            mSharedPreferences?.getString("baprofilecreatedstatus", "")

        initFileNames()

    }

    private fun initFileNames() {
        val folder = File(filesDir, folder_main)
        // Creating the folder first means listFiles is called on a directory that exists.
        if (!folder.exists()) {
            folder.mkdirs()
        }

        val target: String = this.filesDir.toString() + "/Downloads"
        val directory = File(target)

        val files = directory.listFiles()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Sorts by lastModified, in descending order. For example, timestamps 100, 300 and 200
            // come out as 300, 200, 100. Below API N the order from listFiles is used unchanged.
            Arrays.sort(files, Comparator.comparingLong { obj: File -> obj.lastModified() }
                .reversed())
        }
        try {
            // If listFiles returned null, the !! throws. The catch handles it, leaving mNames
            // empty, and the empty state is shown.
            for (file in files!!) {

                mNames.add(file.name)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        val adapter = DownloadsRecyclerAdapter(this, mNames, mImageUrls)
        // A count of zero selects the empty state. Any other count shows the grid.
        if (adapter.itemCount == 0) {
            emptyview!!.visibility = View.VISIBLE
            fabcreate!!.show()
            fabcreate!!.setOnClickListener {
                if (profilecreated == "created") {
                    val switchActivityIntent = Intent(this, SavedProfileActivity::class.java)
                    startActivity(switchActivityIntent)
                    finish()
                } else {
                    val switchActivityIntent = Intent(this, ProfileActivity::class.java)
                    mSharedPreferences = getSharedPreferences("baprofiledata", MODE_PRIVATE)
                    val editor = mSharedPreferences?.edit()
                    // Records "created" before the launch, so the next time the list is empty the
                    // button goes to SavedProfileActivity instead.
                    editor?.putString("baprofilecreatedstatus", "created")
                    editor?.apply()
                    startActivity(switchActivityIntent)
                    finish()


                }

            }

        } else {
            emptyview!!.visibility = View.GONE
            fabcreate!!.hide()
            // Two columns per row.
            recyclerView?.layoutManager = GridLayoutManager(this,2)
            recyclerView?.adapter = adapter
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        if(profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }

}
