/*
 * Shows template thumbnails from the app's assets in a RecyclerView, for the most recently saved
 * Profile row. That Profile is loaded once when the adapter is built, and both binding and click
 * handling read it. Binding puts each template's number on its holder and shows a premium icon on
 * locked templates. A tap on a free or unlocked template saves the choice to the Profile and opens
 * DeciderActivity. A tap on a locked one opens TemplatePremiumActivity. Both paths cast the
 * context to Activity and finish it, so the context must be an Activity.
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

import com.activeandroid.query.Select
import com.jalvolix.baptismcommunion.DeciderActivity
import com.jalvolix.baptismcommunion.Profile
import com.jalvolix.baptismcommunion.R
import com.jalvolix.baptismcommunion.TemplatePremiumActivity
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Each entry in templates must be a numeric string, because onBindViewHolder parses it with
 * Integer.parseInt.
 */
class TemplateChooserAdapter(private var templates: Array<String>, private val context: Context) : RecyclerView.Adapter<TemplateChooserAdapter.TemplateHolder>() {
    private val profile: Profile

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var template: ImageView
        var premiumicon: ImageView
        /**
         * onBindViewHolder sets this, and the click listener reads it at tap time, so a recycled
         * holder opens the template it shows now.
         */
        var templateNumber = 0

        init {
            template = itemView.findViewById(R.id.template)
            premiumicon = itemView.findViewById(R.id.premiumicon)
            itemView.setOnClickListener {
                // When nilavaram equals "kaasu", every template is unlocked; otherwise only
                // numbers 1–5, 15 and 31 are free.
                if (profile.nilavaram == "kaasu") {
                    val filename = profile.filename
                    val filetype = context.getString(R.string.filetype)
                    // For example, category "wed" with template 7 gives "wed7" followed by the
                    // filetype string.
                    val myfilename = filename + templateNumber + filetype
                    // Built as screenfile + screen + category + "/" + category + number +
                    // imagetype, e.g. ".../wed/wed7" plus the image suffix.
                    val logourl = context.getString(R.string.screenfile) + context.getString(R.string.screen) + filename + "/" + filename + templateNumber + context.getString(R.string.imagetype)
                    // This overwrites the stored category with the full template file name, while
                    // the local filename still holds the category for the extras below.
                    profile.filename = filename + templateNumber + filetype
                    profile.templatenumber = templateNumber
                    profile.save()
                    val i = Intent(context, DeciderActivity::class.java)
                    i.putExtra("filename", myfilename)
                    i.putExtra("logourl", logourl)
                    i.putExtra("categoryname", filename)
                    context.startActivity(i)
                    (context as Activity).finish()
                } else if (templateNumber == 1 || templateNumber == 2 || templateNumber == 3 || templateNumber == 4 || templateNumber == 5 || templateNumber == 15 || templateNumber == 31) {
                    val filename = profile.filename
                    val filetype = context.getString(R.string.filetype)
                    val myfilename = filename + templateNumber + filetype
                    val logourl = context.getString(R.string.screenfile) + context.getString(R.string.screen) + filename + "/" + filename + templateNumber + context.getString(R.string.imagetype)
                    profile.filename = filename + templateNumber + filetype
                    profile.templatenumber = templateNumber
                    profile.save()
                    val i = Intent(context, DeciderActivity::class.java)
                    i.putExtra("filename", myfilename)
                    i.putExtra("logourl", logourl)
                    i.putExtra("categoryname", filename)
                    context.startActivity(i)
                    (context as Activity).finish()
                } else {
                    // Locked templates open the premium screen without saving anything to the
                    // profile.
                    val i = Intent(context, TemplatePremiumActivity::class.java)
                    context.startActivity(i)
                    (context as Activity).finish()
                }
            }
        }
    }

    init {
        // Picks the row with the highest id; if the table is empty, lastrec is null and reading
        // its id throws.
        val lastrec = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        val myrow = lastrec.id
        profile = Select().from(Profile::class.java).where("id = ?", myrow).executeSingle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.portrait_template_item, parent, false)
        return TemplateHolder(view)
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        // Reads the holder's current adapter position rather than the position argument.
        val index = holder.bindingAdapterPosition
        val imagenumber = templates[index]
        holder.templateNumber = Integer.parseInt(imagenumber)
        val filename = profile.filename
        val templateurl = "file:///android_asset/screenshots/$filename/$filename$imagenumber.webp"
        Picasso.get().load(templateurl).into(holder.template)
        if (profile.nilavaram == "kaasu") {
            holder.premiumicon.visibility = View.INVISIBLE
        } else {
            // This free set must match the one in the click listener, or the icon and the tap
            // result will disagree.
            if (holder.templateNumber == 1 || holder.templateNumber == 2 || holder.templateNumber == 3 || holder.templateNumber == 4 || holder.templateNumber == 5 || holder.templateNumber == 15 || holder.templateNumber == 31) {
                holder.premiumicon.visibility = View.INVISIBLE
            } else {
                holder.premiumicon.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    fun update(templates: Array<String>) {
        this.templates = templates
        // The whole array is replaced, so every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Joins the lines of an internal-storage file without separators, because readLine drops line
     * terminators; returns "" if the file is missing or unreadable.
     */
    private fun getJsonDataFromInternalStorage(myfilename: String?): String {
        val TAG = "filecheck"
        var json = ""
        var inputStream: InputStream? = null
        try {
            inputStream = context.openFileInput(myfilename) //Creates a file input stream to read from internal app storage
            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var receiveString: String? = ""
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    stringBuilder.append(receiveString)
                }
                json = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "File not found: $e")
        } catch (e: IOException) {
            Log.e(TAG, "Can not read file: $e")
        } finally {
            // The stream is closed here so that it is released on both success and failure.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return json
    }
}
