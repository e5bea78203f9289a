/*
 * Lists the saved cards kept as files in the SavedJSON folder under the app's internal files
 * directory; each entry of mImageNames is one file name there. Each row shows that picture through
 * Picasso with its memory cache dropped, the name without ".png", and the file's last-modified
 * time. A tap opens DeciderSavedActivity for the card, and a confirmed long press deletes the
 * picture and its JSON, then relaunches SavedCardsActivity. Both handlers cast the context to
 * Activity to finish it, so the adapter is expected to be built with an Activity. Creating a
 * holder may also show a one-time delete hint, gated by a shared preference and by the
 * deletehintopened field.
 */
package com.jalvolix.baptismcommunion.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.baptismcommunion.DeciderSavedActivity
import com.jalvolix.baptismcommunion.R
import com.jalvolix.baptismcommunion.SavedCardsActivity
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The adapter keeps the caller's list objects, and mImageNames alone drives the row count and
 * every bind.
 */
class SavedCardsAdapter(mContext: Context, mImageNames: ArrayList<String>, mImages: ArrayList<String>) : RecyclerView.Adapter<SavedCardsAdapter.ViewHolder>() {
    private var mImageNames: ArrayList<String> = ArrayList()
    private var mImages: ArrayList<String> = ArrayList()
    private val mContext: Context
    private var notificationsharedpreference: SharedPreferences? = null
    /**
     * The preference stays "notshown" until the hint's okay button is tapped, so this flag stops
     * each new holder from opening another hint in the meantime.
     */
    private var deletehintopened = false

    init {
        this.mImageNames = mImageNames
        this.mImages = mImages
        this.mContext = mContext
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.savedcards_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Invalidating drops Picasso's memory-cached copy, so a picture rewritten under the same
        // name is decoded again rather than shown stale.
        val imgFile = File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames[holder.bindingAdapterPosition])
        Picasso.get().invalidate(imgFile)

        Picasso.get()
                .load(imgFile)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(holder.image)

        // The same path as imgFile; lastModified() returns 0 for a missing file, so such a row
        // shows the epoch in the default time zone.
        val file = File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames[holder.bindingAdapterPosition])
        // The JSON text is read here on every bind but not shown; a missing sidecar only logs and
        // yields null. The sidecar name swaps every "png" in the entry, so only entries with "png"
        // solely in the extension map cleanly.
        val jsontext = getJsonDataFromInternalStorage(mImageNames[holder.bindingAdapterPosition].replace("png", "json"))
        // The pattern gives day/month/year and a 24-hour hours:minutes time.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        sdf.timeZone = TimeZone.getDefault()
        val lastModDate = file.lastModified()
        val result: String = sdf.format(Date(lastModDate))
        // Every ".png" in the name is removed, so "card.png" shows as "card".
        holder.imageName.text = mImageNames[holder.bindingAdapterPosition].replace(".png", "")
        holder.fileDate.text = result
        // The position is read when the click happens, so it refers to the row's current item and
        // not to the one it had at bind.
        holder.parentLayout.setOnClickListener {
            try {
                val i = Intent(mContext, DeciderSavedActivity::class.java)
                // DeciderSavedActivity receives the bare name with no ".png".
                i.putExtra("jsonfilename", mImageNames[holder.bindingAdapterPosition].replace(".png", ""))
                mContext.startActivity(i)
                (mContext as Activity).finish()

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Returning true consumes the long press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage(R.string.deletecard)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { dialog, id ->
                        val fDelete = File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames[holder.bindingAdapterPosition])
                        if (fDelete.exists()) {
                            fDelete.delete()
                        }
                        // the card's JSON goes with its picture
                        File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames[holder.bindingAdapterPosition].replace(".png", "") + ".json").delete()
                        // Nothing is removed from the list here; the screen refreshes by starting
                        // a new SavedCardsActivity and finishing this one.
                        val i = Intent(mContext, SavedCardsActivity::class.java)
                        mContext.startActivity(i)
                        Toast.makeText(mContext, R.string.card_delete_success, Toast.LENGTH_LONG).show()
                        (mContext as Activity).finish()
                    }
                    .setNegativeButton(R.string.no) { dialog, id ->
                        dialog.cancel()
                    }
            val alert = builder.create()
            alert.show()
            true
        }
    }

    override fun getItemCount(): Int {
        return mImageNames.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var imageName: TextView
        var fileDate: TextView
        var parentLayout: RelativeLayout

        init {
            image = itemView.findViewById(R.id.image)
            imageName = itemView.findViewById(R.id.image_name)
            fileDate = itemView.findViewById(R.id.filedate)
            parentLayout = itemView.findViewById(R.id.parent_layout)
            // This runs once per created holder; the hint opens for the first of them only, until
            // the user taps okay.
            notificationsharedpreference = mContext.getSharedPreferences("deletenotification", Context.MODE_PRIVATE)
            // An absent key reads as "notshown", and only the hint's okay button writes "shown".
            if (!deletehintopened && notificationsharedpreference?.getString("deletenotificationstatus", "notshown") == "notshown") {
                deletehintopened = true
                showDeleteDialog(mContext)
            }
        }
    }

    /**
     * Closing the dialog any way other than the okay button leaves the preference unset, so the
     * hint returns the next time an adapter builds a holder.
     */
    fun showDeleteDialog(context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.deletenotification)
        val okaybutton = dialog.findViewById<Button>(R.id.okaybutton)
        okaybutton.setOnClickListener {
            val editor = context.getSharedPreferences("deletenotification", Context.MODE_PRIVATE).edit()
            editor.putString("deletenotificationstatus", "shown")
            editor.apply()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * This sizes the buffer from available() and reads it once, decoding the bytes as UTF-8; a
     * missing file raises FileNotFoundException, an IOException, so the result is null.
     */
    fun getJsonDataFromInternalStorage(myfilename: String): String? {
        try {
            val file = File(mContext.filesDir.absolutePath + "/SavedJSON/" + myfilename)
            val inputStream: InputStream = FileInputStream(file)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
    }
}
