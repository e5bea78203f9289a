/*
 * Shows a two-column grid of invitation templates for the category passed in the "category" intent
 * extra. onCreate first reads the newest Profile row to decide whether to load the banner ad. It
 * then sets the toolbar title and picks the template string array from the category, falling back
 * to the baptism set. initViews and then setUpViews must run in that order after templates is set,
 * because the adapter is built from the array and then attached to the RecyclerView.
 */
package com.jalvolix.baptismcommunion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.jalvolix.baptismcommunion.adapter.TemplateBaptismChooserAdapter

class TemplateBaptismChooserActivity : AppCompatActivity() {

    private lateinit var templates: Array<String>
    private var recyclerView: RecyclerView? =null
    private lateinit var adapter: TemplateBaptismChooserAdapter
    private var toolbar: Toolbar? = null
    private var profile: Profile? = null

    /**
     * Assigned and loaded only when the profile's nilavaram is not "kaasu". onDestroy repeats that
     * check because touching the field unassigned throws.
     */
    private lateinit var adView: MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_template)

        // Takes the newest row by id and reads it again by that id. Only its nilavaram is used.
        val data = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>()
        val id = data.id

        profile = Select()
            .from(Profile::class.java)
            .where("id = ?",id)
            .executeSingle()

        // giving intent to view what to make either baptism or holycommunion
        // A missing extra leaves this null; equals on the null string is then false, so the
        // defaults below apply.
        val category: String? = intent.getStringExtra("category")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }

        // setting the layout category to make cards

        if (category.equals("baptisminvitation")) {
            supportActionBar?.title = getString(R.string.baptisminvitations)
        } else if (category.equals("communioninvitation")){
            supportActionBar?.title = getString(R.string.communioninvitation)
        } else{
            supportActionBar?.title = getString(R.string.app_name)
        }

        // application template cards
        if (category.equals("baptisminvitation")) {
            templates = resources.getStringArray(R.array.baptisminvitation_templates)
        } else if (category.equals("communioninvitation")) {
            templates = resources.getStringArray(R.array.communioninvitation_templates)
        } else {
            templates = resources.getStringArray(R.array.baptisminvitation_templates)
        }

        initViews()
        setUpViews()

    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerview)
        // The adapter takes the array chosen in onCreate, so this must run after templates is
        // assigned.
        adapter = TemplateBaptismChooserAdapter(templates, this)

    }

    private fun setUpViews() {
        setSupportActionBar(toolbar)
        // Lays the templates out two per row.
        recyclerView!!.layoutManager = GridLayoutManager(this, 2)
        recyclerView!!.adapter = adapter

    }

    /**
     * Returns true only when the active network has a Wi-Fi or cellular transport. No active
     * network, or no capabilities for it, returns false, and other transports such as Ethernet
     * also count as not connected.
     */
    private fun checkConnectivity(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        val isConnected = when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
        return isConnected
    }

    override fun onDestroy() {
        super.onDestroy()
        if (profile?.nilavaram!="kaasu"){
            adView.destroy()
        }
    }
}
