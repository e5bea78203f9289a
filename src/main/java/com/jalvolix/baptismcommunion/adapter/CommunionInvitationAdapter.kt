/*
 * Shows a fixed row of communion invitation template previews and turns a tap into a template
 * choice. The newest Profile row is loaded once at construction. Each bind turns a logo string
 * into a template number and loads its bundled preview. A tap writes the number and a derived file
 * name into that Profile, starts DeciderActivity and finishes the host Activity.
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

class CommunionInvitationAdapter: RecyclerView.Adapter<CommunionInvitationAdapter.TemplateHolder> {
    private var logos: Array<String>
    private val context: Context
    private val profile: Profile

    constructor(
        logos: Array<String>,
        context: Context
    ) {
        this.logos = logos
        this.context = context
        // Finds the highest id and then re-reads that row by id. The table must hold at least one
        // Profile, because lastEntry is not null-checked.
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
        // Entries must parse as integers: "2" sets templateNumber 2 and loads
        // communioninvitation2.webp, and any other text throws NumberFormatException.
        val value = logos[holder.bindingAdapterPosition]
        holder.templateNumber = value.toInt()
        val logoUrl = "file:///android_asset/screenshots/communioninvitation/communioninvitation${value}.webp"
        Picasso.get().load(logoUrl).into(holder.logo)
    }

    fun update(templates: Array<String>) {
        this.logos = templates
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Always five rows, independent of the array, so logos must supply five or more entries.
        return 5
    }

    inner class TemplateHolder(itemView: View):
        RecyclerView.ViewHolder(itemView) {
        var logo: ImageView
        var templateNumber  = 0

        init {
            logo = itemView.findViewById(R.id.scrollcategoryimage)
            // The listener is attached once per holder and reads templateNumber at click time, so
            // it follows whichever item was bound last.
            itemView.setOnClickListener { view ->
                val categoryName: String = context.getString(R.string.catcommunioninvitation)
                val fileType: String = context.getString(R.string.filetype)
                val imageFileName: String = categoryName + templateNumber + fileType
                val url: String = context.getString(R.string.screenfile) + context.getString(R.string.screen) + categoryName + "/" + categoryName + templateNumber + context.getString(R.string.imagetype)
                // The choice is saved to the database before navigating. With template 4 the file
                // name is the category string, "4" and the file-type string joined together.
                profile.filename = categoryName + templateNumber + fileType
                profile.templatenumber = templateNumber
                profile.save()
                val intent = Intent(context, DeciderActivity::class.java)
                intent.putExtra("filename", imageFileName)
                intent.putExtra("logourl", url)
                intent.putExtra("categoryname",categoryName)
                // context has to be an Activity for the finish cast that follows, which drops the
                // picker from the back stack.
                context.startActivity(intent)
                (context as Activity).finish()
            }
        }
    }
}
