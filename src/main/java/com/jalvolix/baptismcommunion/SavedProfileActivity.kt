package com.jalvolix.baptismcommunion

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.squareup.picasso.Picasso

/**
 * Shows the newest profile (name and photo) with a choice to go on with it or make a new one.
 * Before the profile screen has ever been opened there is nothing to show, so it goes straight to
 * ProfileActivity, as DownloadsActivity's empty-state button does.
 */
class SavedProfileActivity : AppCompatActivity() {
    private var profilecreated: String? = null
    var mSharedPreferences: SharedPreferences? = null
    private var profile: Profile? = null
    private var photoimage: ImageView? = null
    private var nametext: TextView? = null
    private var continuebutton: Button? = null
    private var newprofilebutton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // "created" means the profile screen has been opened once (DownloadsActivity sets it the
        // same way), so the newest Profile row is one that ProfileActivity made.
        mSharedPreferences = getSharedPreferences("baprofiledata", MODE_PRIVATE)
        // A missing key reads as "", so a fresh install takes the first-time path.
        profilecreated = mSharedPreferences?.getString("baprofilecreatedstatus", "")
        if (profilecreated != "created") {
            // The flag is written before ProfileActivity opens. The first-time path therefore runs
            // once, even if no profile gets saved there.
            val editor = mSharedPreferences?.edit()
            editor?.putString("baprofilecreatedstatus", "created")
            editor?.apply()
            val switchActivityIntent = Intent(this, ProfileActivity::class.java)
            startActivity(switchActivityIntent)
            finish()
            // return stops the layout and views from being set up on an activity that is already
            // finishing.
            return
        }

        setContentView(R.layout.savedprofile)
        // Null if no row exists. The null-safe checks below then keep the placeholder photo and
        // show the no-name text.
        profile = Select().from(Profile::class.java).orderBy("id DESC").executeSingle()

        photoimage = findViewById(R.id.savedprofilephoto)
        nametext = findViewById(R.id.savedprofilename)
        continuebutton = findViewById(R.id.continueprofilebutton)
        newprofilebutton = findViewById(R.id.newprofilebutton)

        // The photo is a file:// uri under files/Photos; without one the layout's placeholder
        // stays (Picasso refuses an empty path).
        if (!profile?.photo.isNullOrEmpty()) {
            Picasso.get().load(profile?.photo).into(photoimage)
        }
        // A blank name, such as spaces only, also gets the no-name text.
        if (profile?.name.isNullOrBlank()) {
            nametext?.setText(R.string.savedprofile_noname)
        } else {
            nametext?.text = profile?.name
        }

        // Goes on with the newest profile: the categories screen reads that same row.
        continuebutton?.setOnClickListener {
            val intent = Intent(this, MainCategoriesActivity::class.java)
            startActivity(intent)
            // finish() keeps this screen out of the back stack, so back from the categories does
            // not return here.
            finish()
        }

        // ProfileActivity saves a new row, which becomes the newest profile.
        newprofilebutton?.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
