/*
 * Shows a full-screen, two-column grid of invitation templates for the category passed in the
 * launching intent. onCreate loads the newest Profile and uses its nilavaram field to decide
 * whether to load the banner ad. It then sets the toolbar title and picks the template string
 * array. initViews must run before setUpViews, because setUpViews installs the adapter that
 * initViews builds. onDestroy repeats the same nilavaram test, so the ad view is destroyed only
 * when it was assigned.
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
import com.jalvolix.baptismcommunion.adapter.TemplateChooserAdapter

class TemplateChooserActivity : AppCompatActivity() {

    private var profile:Profile?=null
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: TemplateChooserAdapter? = null
    private lateinit var templates:Array<String>
    private lateinit var adView:MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_template)
        // The row with the highest id wins, so this is the most recently saved Profile; the next
        // query loads that row again by its id.
        val profileId =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile =
            Select().from(Profile::class.java).where("id = ?", profileId).executeSingle<Profile>()
        val category=intent.getStringExtra("category")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The comparison is case-sensitive; a null profile or null field also counts as not equal,
        // so the ad is loaded in that case too.
        if (!profile?.nilavaram.equals("kaasu", ignoreCase = false)){
            adView=findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        if (category.equals("baptisminvitation",ignoreCase = false)){
            supportActionBar?.title = getString(R.string.baptisminvitations)
        }
        else if (category.equals("communioninvitation",ignoreCase = false)){
            supportActionBar?.title = getString(R.string.communioninvitation)
        }
        else {
            supportActionBar?.title = getString(R.string.app_name)
        }

        // Any other category, including a missing extra, falls back to the baptism templates,
        // while the title above shows the app name.
        templates =
            if (category.equals("baptisminvitation",ignoreCase = false)) resources.getStringArray(R.array.baptisminvitation_templates)
            else if (category.equals("communioninvitation",ignoreCase = false)) resources.getStringArray(R.array.communioninvitation_templates)
            else resources.getStringArray(R.array.baptisminvitation_templates)

        initViews()
        setUpViews()

    }



    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerview)
        adapter = TemplateChooserAdapter(templates, this)

    }
    private fun setUpViews() {
        setSupportActionBar(toolbar)
        // Two templates per row.
        recyclerView!!.layoutManager = GridLayoutManager(this, 2)
        recyclerView!!.adapter = adapter

    }


    /**
     * A network counts as connected only when it has a Wi-Fi or cellular transport; any other
     * transport, such as Ethernet, gives false.
     */
    private fun checkConnectivity(c: Context): Boolean {
        val manager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        val result = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // This must mirror the test in onCreate, because adView is lateinit and is assigned only
        // in that branch.
        if (!profile?.nilavaram.equals("kaasu", ignoreCase = false)) adView.destroy()
    }
}
