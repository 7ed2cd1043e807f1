/*
 * Displays a list of app entries, each with its offered and installed version, and turns taps into
 * download requests. updateList swaps in a new list and redraws everything, and bind decides for
 * each row whether a download is still possible by comparing the two versions. Taps on the button
 * or the row go through onDownloadClick, which logs an analytics event and passes the link and a
 * label to the registered DownloadClickListener. A listener must be set before taps have any
 * effect.
 */
package com.weltavex.waupdater.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.weltavex.waupdater.DownloadClickListener
import com.weltavex.waupdater.R
import com.weltavex.waupdater.model.WhatsAppInfo
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import io.github.g00fy2.versioncompare.Version

class MainRecyclerAdapter : RecyclerView.Adapter<MainRecyclerAdapter.MyViewHolder>() {

    private var list= arrayListOf<WhatsAppInfo>()
    private var downloadListener:DownloadClickListener?=null

    fun updateList(newList: ArrayList<WhatsAppInfo>){
        // Keeps the caller's list by reference, not a copy, and redraws every row.
        list=newList
        notifyDataSetChanged()
    }

    fun setDownloadListener(listener: DownloadClickListener){
        this.downloadListener=listener
    }

    /**
     * Only the positive button continues to onDownloadClick; "No" just closes the dialog.
     */
    private fun showAlertDialog(item:WhatsAppInfo,context: Context){
        AlertDialog.Builder(context)
            .setTitle("Download item")
            .setMessage("Are you sure want to download this item?")
            .setNegativeButton("No",{di,i->di.dismiss()})
            .setPositiveButton("Yes",{di,i->
                di.dismiss()
                onDownloadClick(item)
            }).show()
    }

    inner class MyViewHolder(private val view: View,private val context: Context) : RecyclerView.ViewHolder(view){

        private val txtTitle=view.findViewById<TextView>(R.id.txtTitle)
        private val txtVersion=view.findViewById<TextView>(R.id.txtVersion)
        private val btnDownload=view.findViewById<ImageButton>(R.id.btnDownload)
        private val constraintRoot=view.findViewById<ConstraintLayout>(R.id.constraintRoot)

        fun bind(item: WhatsAppInfo){
            // For example, title "Beta" and version "2.1" give "Beta v2.1".
            txtTitle.text="${item.title} v${item.version}"
            txtVersion.text= if (item.installedVersion==null)"Install Now " else "Installed Version ${item.installedVersion}"
            // Matching versions mean the offered version is already installed, so the row shows a
            // check and both views are disabled, which stops either click listener below from
            // firing. Any other result restores the download state, which recycled holders need
            // because they may still carry a previous row's state.
            if (Version(item.version).isEqual(item.installedVersion)){
                btnDownload.setImageResource(R.drawable.ic_check)
                btnDownload.setBackgroundResource(R.color.transparent)
                btnDownload.isEnabled=false
                constraintRoot.isEnabled=false
            }else{
                btnDownload.setImageResource(R.drawable.ic_download)
                btnDownload.setBackgroundResource(R.drawable.btn_background)
                btnDownload.isEnabled=true
                constraintRoot.isEnabled=true
            }

            // An entry that is installed but at a different version downloads straight away.
            btnDownload.setOnClickListener {
                // Not installed yet: confirm before downloading
                if (item.installedVersion==null)    {
                    showAlertDialog(item,context)
                }
                else {
                    onDownloadClick(item)
                }
            }
            // Tapping the row skips the confirmation dialog, even when nothing is installed.
            constraintRoot.setOnClickListener {
                onDownloadClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view= LayoutInflater.from(parent.context).inflate(R.layout.layout_single_item_main,parent,false)
        return MyViewHolder(view,parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private fun onDownloadClick(item: WhatsAppInfo) {
        val itemTitle = "${item.title} ${item.version}"
        Firebase.analytics.logEvent("app_updated") {
            param("updated_app", item.title ?: "Unknown")
        }
        // A missing link becomes an empty string, and the label joins title and version with a
        // space, e.g. "Beta 2.1". Nothing happens if no listener was set.
        downloadListener?.download(item.download_link?:"",itemTitle)
    }
}
