/*
 * Shows template thumbnails for the newest Profile row, each loaded from the app's assets by the
 * template number held in the templates array. Whether a row shows the premium icon and what a tap
 * does both depend on profile.nilavaram being "kaasu" and on a fixed set of free numbers. An
 * allowed tap rewrites the profile's filename and templatenumber, saves it, starts DeciderActivity
 * with the file name, logo path and category, and finishes the host. Any other tap goes to
 * TemplateBaptismPremiumActivity. The profile is loaded once in init, while update() can swap the
 * template list later.
 */
package com.jalvolix.baptismcommunion.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.jalvolix.baptismcommunion.DeciderActivity
import com.jalvolix.baptismcommunion.Profile
import com.jalvolix.baptismcommunion.R
import com.jalvolix.baptismcommunion.TemplateBaptismPremiumActivity
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Every entry must be a decimal integer string, because onBindViewHolder parses it with
 * Integer.parseInt, which throws NumberFormatException otherwise.
 */
class TemplateBaptismChooserAdapter(private var templates: Array<String>, private val context: Context) : RecyclerView.Adapter<TemplateBaptismChooserAdapter.TemplateHolder>() {
    private val profile: Profile

    init {
        // Two queries are used: the first takes the highest id, and the second loads that row. At
        // least one Profile row is expected to exist.
        val id: Long = Select().from(Profile::class.java)
                .orderBy("id DESC")
                .executeSingle<Model>().id

        profile = Select().from(Profile::class.java)
                .where("id = ?", id)
                .executeSingle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.portrait_template_item, parent, false)
        return TemplateHolder(view)
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        val sUrl = templates[holder.bindingAdapterPosition]
        // The number is stored on the holder because the click listener is set once in init and
        // must act on whichever item is bound now.
        holder.templateNumber = Integer.parseInt(sUrl)
        val imageUrl = "file:///android_asset/screenshots/" + profile.filename + "/" + profile.filename + sUrl + ".webp"
        Picasso.get().load(imageUrl).into(holder.template)
        // With "kaasu", every template hides the icon and, on tap, takes the DeciderActivity path.
        if (profile.nilavaram == "kaasu") {
            holder.premiumicon.visibility = View.INVISIBLE
        } else {
            // These template numbers are shown without the premium icon
            when (holder.templateNumber) {
                1, 2, 3, 4, 5, 15, 31 -> holder.premiumicon.visibility = View.INVISIBLE
                else -> holder.premiumicon.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    /**
     * The whole array is replaced and every visible row is rebound.
     */
    fun update(templates: Array<String>) {
        this.templates = templates
        notifyDataSetChanged()
    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var templateNumber = 0
        var template: ImageView
        var premiumicon: ImageView

        init {
            template = itemView.findViewById(R.id.template)
            premiumicon = itemView.findViewById(R.id.premiumicon)
            itemView.setOnClickListener {
                if (profile.nilavaram == "kaasu") {
                    val filename: String = profile.filename
                    val extension = context.getString(R.string.filetype)
                    // With filename "abc" and template 7, this is "abc7" followed by the filetype
                    // string resource.
                    val fileToSaveLocation: String = filename + templateNumber + extension

                    val logoUrl: String = context.getString(R.string.screenfile) + context.getString(R.string.screen) + filename + "/" + filename + templateNumber + context.getString(R.string.imagetype)
                    // This mutates the shared profile that onBindViewHolder also reads for asset
                    // paths, so any later bind in this adapter would build paths from the new
                    // name.
                    profile.filename = filename + templateNumber + extension
                    profile.templatenumber = templateNumber
                    profile.save()
                    val myIntent = Intent(context, DeciderActivity::class.java)
                    myIntent.putExtra("filename", fileToSaveLocation)
                    myIntent.putExtra("logourl", logoUrl)
                    myIntent.putExtra("categoryname", filename)
                    context.startActivity(myIntent)
                    (context as Activity).finish()
                } else {
                    when (templateNumber) {
                        // These numbers must match the free set in onBindViewHolder, or the icon
                        // and the tap behaviour disagree.
                        1, 2, 3, 4, 5, 15, 31 -> {
                            val fileName: String = profile.filename
                            val indexType = context.getString(R.string.filetype)
                            val fileToSaveLocation: String = fileName + templateNumber + indexType
                            val logoUrl: String = context.getString(R.string.screenfile) + context.getString(R.string.screen) + fileName + "/" + fileName + templateNumber + context.getString(R.string.imagetype)
                            profile.filename = (fileName + templateNumber + indexType)
                            profile.templatenumber = templateNumber
                            profile.save()
                            val myIntent = Intent(context, DeciderActivity::class.java)
                            myIntent.putExtra("filename", fileToSaveLocation)
                            myIntent.putExtra("logourl", logoUrl)
                            myIntent.putExtra("categoryname", fileName)
                            context.startActivity(myIntent)
                            (context as Activity).finish()
                        }
                        else -> {
                            val intent = Intent(context, TemplateBaptismPremiumActivity::class.java)
                            context.startActivity(intent)
                            (context as Activity).finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each line is read through openFileInput and appended; a missing or unreadable file is logged
     * and yields "".
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String {
        var ret = ""
        var inputStream: InputStream? = null
        try {
            inputStream = context.openFileInput(myfilename)
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()

                // readLine strips line terminators, so the lines are joined with nothing between
                // them: "a" then "b" gives "ab".
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    stringBuilder.append(receiveString)
                }

                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("filecheck", "File not found: $e")
        } catch (e: IOException) {
            Log.e("filecheck", "Can not read file: $e")
        } finally {
            // The stream is closed in finally whether reading succeeded or not, and a failure to
            // close is only printed.
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return ret
    }
}
