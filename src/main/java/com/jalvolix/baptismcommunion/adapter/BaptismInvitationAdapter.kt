/*
 * Shows a fixed row of baptism invitation template previews and turns a tap into a template
 * choice. The constructor loads the newest Profile row once. onBindViewHolder turns each logo
 * string into a template number and loads its bundled preview. A tap stores that number and a
 * derived file name in the shared Profile, opens DeciderActivity and finishes the host Activity.
 */
package com.jalvolix.baptismcommunion.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.jalvolix.baptismcommunion.DeciderActivity
import com.jalvolix.baptismcommunion.Profile
import com.jalvolix.baptismcommunion.R
import com.squareup.picasso.Picasso

class BaptismInvitationAdapter: RecyclerView.Adapter<BaptismInvitationAdapter.TemplateHolder> {
    private var logos: Array<String>
    private val context: Context
    private val profile: Profile

    constructor(
        logos: Array<String>,
        context: Context
    ) {
        this.logos = logos
        this.context = context
        // Picks the row with the highest id, then fetches it again by that id. At least one
        // Profile row must exist, because lastEntry is used without a null check.
        val lastEntry = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>()
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", lastEntry.id)
            .executeSingle<Profile>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val layoutId: Int = R.layout.category_item
        val view: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return TemplateHolder(view)
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        // Each entry must be a decimal string: "3" gives templateNumber 3 and the asset
        // baptisminvitation3.webp, while a non-numeric entry throws NumberFormatException.
        val value = logos[holder.bindingAdapterPosition]
        holder.templateNumber = value.toInt()
        val logoUrl = "file:///android_asset/screenshots/baptisminvitation/baptisminvitation${value}.webp"
        Picasso.get().load(logoUrl).into(holder.logo)
    }

    fun update(templates: Array<String>) {
        this.logos = templates
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The count is fixed at five whatever the array holds, so logos needs at least five
        // entries to bind every row.
        return 5
    }

    inner class TemplateHolder(itemView: View):
        RecyclerView.ViewHolder(itemView) {
        var logo: ImageView
        var templateNumber  = 0

        init {
            logo = itemView.findViewById(R.id.scrollcategoryimage)
            // templateNumber is read when the tap happens, so a recycled holder uses the number
            // from its latest bind.
            itemView.setOnClickListener { view ->
                val categoryName: String = context.getString(R.string.catbaptisminvitation)
                val fileType: String = context.getString(R.string.filetype)
                // For template 3 the name is the category string, then "3", then the file-type
                // string. The same value goes into the Profile and the "filename" extra.
                val imageFileName: String = categoryName + templateNumber + fileType
                val url: String = context.getString(R.string.screenfile) + context.getString(R.string.screen) + categoryName + "/" + categoryName + templateNumber + context.getString(R.string.imagetype)
                profile.filename = categoryName + templateNumber + fileType
                profile.templatenumber = templateNumber
                profile.save()
                val intent = Intent(context, DeciderActivity::class.java)
                intent.putExtra("filename", imageFileName)
                intent.putExtra("logourl", url)
                intent.putExtra("categoryname",categoryName)
                // The cast needs the adapter's context to be an Activity; finishing it removes the
                // picker from the back stack.
                context.startActivity(intent)
                (context as Activity).finish()
            }
        }
    }
}
