/*
 * Lists files saved in the app's private Downloads folder with their name, size, modification time
 * and, for images, pixel size and a thumbnail. Each bind rebuilds the path from the name at the
 * holder's position and reads only the image header for dimensions. It then checks the file for
 * size and timestamp and picks a thumbnail by extension. Tapping a row opens ShowActivity with
 * that file name and finishes the host Activity.
 */
package com.jalvolix.baptismcommunion.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.baptismcommunion.R
import com.jalvolix.baptismcommunion.ShowActivity
import com.jalvolix.baptismcommunion.Utils
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DownloadsRecyclerAdapter(  private val mContext:Context,
                                 private var mImageNames:ArrayList<String>,
                                 private var mImages:ArrayList<String>):
    RecyclerView.Adapter<DownloadsRecyclerAdapter.ViewHolder>(){

    companion object{
        private val TAG="RecyclerViewAdapter"
    }

    override fun onCreateViewHolder(viewGroup:ViewGroup ,  viewType:Int): ViewHolder {
        val view= LayoutInflater.from(viewGroup.context).inflate(R.layout.downloads_list_item,viewGroup,false)
        return ViewHolder(view)
    }
     override fun onBindViewHolder(holder:ViewHolder, position:Int) {
         val options= BitmapFactory.Options()
         // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
         // no pixels. For a file it cannot decode, such as a PDF, both are set to -1.
         options.inJustDecodeBounds=true
         val imagePath= File(mContext.filesDir.absolutePath + "/Downloads/" + mImageNames[holder.bindingAdapterPosition]).toString()
         BitmapFactory.decodeFile(imagePath,options)
         val imageWidth=options.outWidth
         val imageHeight=options.outHeight
         // Height comes first: an image 720 wide and 1080 tall reads "1080 x 720".
         val imageDimension="$imageHeight x $imageWidth"
         
         val file=File(mContext.filesDir.absolutePath + "/Downloads/" + mImageNames[holder.bindingAdapterPosition])
         val fileSize= file.length()
         val imageName=mImageNames[holder.bindingAdapterPosition]
         val imageSize=Utils.getFileSize(fileSize)
         // Formats lastModified, in milliseconds, as day/month/year with 24-hour time in the
         // device's default time zone.
         val sdf=SimpleDateFormat("dd/MM/yyyy HH:mm")
         sdf.timeZone=TimeZone.getDefault()
         val imageDate=sdf.format(Date(file.lastModified()))
         holder.imageName.text = mImageNames[holder.bindingAdapterPosition]
         holder.fileSize.text = imageSize
         holder.fileDate.text = imageDate

            // Only names ending exactly in ".png" or ".jpeg" get dimensions and a thumbnail of the
            // file. Any other name, ".jpg" included, gets a blank dimension and the bundled pdf
            // drawable.
            if (imageName.endsWith(".png")) {
                holder.fileDimensions.text = imageDimension
                Picasso.get().load(File(mContext.filesDir.absolutePath + "/Downloads/" + mImageNames[holder.bindingAdapterPosition])).into(holder.image)
            }else if (imageName.endsWith(".jpeg")){
                holder.fileDimensions.text = imageDimension
                Picasso.get().load(File(mContext.filesDir.absolutePath + "/Downloads/" + mImageNames[holder.bindingAdapterPosition])).into(holder.image)
            }else {
                holder.fileDimensions.text = ""
                Picasso.get().load(R.drawable.pdf).into(holder.image)
            }




         //event listeners
         holder.parentLayout.setOnClickListener {
             // The position is looked up when the tap happens rather than captured at bind, so it
             // follows the item now shown. Any exception from starting the Activity or from the
             // Activity cast is caught and only printed.
             try{
                 val intent=Intent(mContext,ShowActivity::class.java)
                 intent.putExtra("filename",mImageNames[holder.bindingAdapterPosition])
                 mContext.startActivity(intent)
                 (mContext as Activity).finish()

             }catch (e:Exception){
                 e.printStackTrace()
             }
         }
         }




    override fun getItemCount():Int{
        // The row count follows mImageNames, and each name must match a file in filesDir/Downloads
        // for size, date and thumbnail to be read.
        return mImageNames.size
    }

    /**
     * Finds all six views once per holder, so each bind only sets their content.
     */
    public inner class ViewHolder constructor(itemView:View): RecyclerView.ViewHolder(itemView){
        var image:ImageView= itemView.findViewById(R.id.image)
        var imageName:TextView= itemView.findViewById(R.id.image_name)
        var fileSize: TextView= itemView.findViewById(R.id.filesize)
        var fileDimensions: TextView= itemView.findViewById(R.id.filedimensions)
        var fileDate: TextView= itemView.findViewById(R.id.filedate)
        var parentLayout:RelativeLayout =itemView.findViewById(R.id.parent_layout)
    }


}
