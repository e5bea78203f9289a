package com.jalvolix.baptismcommunion

import android.content.Intent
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalvolix.baptismcommunion.adapter.SavedCardsAdapter

import java.io.File

/**
 * Lists the saved cards (the .png of each SavedJSON/<name>.png + .json pair), newest first, in the
 * downloads screen's layout. SavedCardsAdapter opens a card and shows the first-time delete hint.
 */
class SavedCardsActivity : AppCompatActivity() {
    /**
     * Subfolder of filesDir holding the saved cards. The editors write each card there as a
     * <name>.png and <name>.json pair.
     */
    var folder_main = "SavedJSON"
    private val mNames = ArrayList<String>()
    private val mImageUrls = ArrayList<String>()
    private var recyclerView: RecyclerView? = null
    private var profile: Profile? = null
    private var fabcreate: FloatingActionButton? = null
    private var emptyview: TextView? = null
    /**
     * Assigned only when the profile is not "kaasu". Reading it in any other case throws
     * UninitializedPropertyAccessException.
     */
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
        // Null when no Profile row exists yet. A null profile counts as not "kaasu", so the banner
        // still loads.
        profile = Select().from(Profile::class.java).orderBy("id DESC").executeSingle()
        emptyview = findViewById(R.id.empty)
        fabcreate = findViewById(R.id.fabadd)
        // The layout is shared with DownloadsActivity, so its empty text is replaced here.
        emptyview?.setText(R.string.savedcards_empty)
        // Same test in onDestroy, because adView is lateinit.
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        initFileNames()
    }

    private fun initFileNames() {
        val folder = File(filesDir, folder_main)
        // Only the card pictures are listed; each has its .json beside it.
        val files = folder.listFiles()
        // listFiles() is null while SavedJSON does not exist (no card saved yet), and then the
        // list stays empty. Sorting by file time puts the newest card first.
        files?.filter { it.isFile && it.name.endsWith(".png") }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { mNames.add(it.name) }

        // Runs even when nothing was found, so either the empty state or the grid is always set
        // up.
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        val adapter = SavedCardsAdapter(this, mNames, mImageUrls)
        // With no cards, the empty text and the create button replace the grid, and the
        // RecyclerView is never given an adapter.
        if (adapter.itemCount == 0) {
            emptyview!!.visibility = View.VISIBLE
            fabcreate!!.show()
            // SavedProfileActivity sends a first-time user on to ProfileActivity, as the empty
            // downloads screen does.
            fabcreate!!.setOnClickListener {
                startActivity(Intent(this, SavedProfileActivity::class.java))
                // finish() means going back from the profile flow skips this empty list.
                finish()
            }
        } else {
            emptyview!!.visibility = View.GONE
            fabcreate!!.hide()
            // Two columns.
            recyclerView?.layoutManager = GridLayoutManager(this, 2)
            recyclerView?.adapter = adapter
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must stay the same test as in onCreate. profile is not reloaded, so the same row decides
        // both, and adView is only touched when it was assigned.
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }
}
