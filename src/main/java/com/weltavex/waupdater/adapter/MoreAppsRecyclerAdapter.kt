/*
 * Lists other apps with their icons and marks which ones are already installed. updateList
 * replaces the data and redraws. bind sets each row's title, loads its icon with Glide, and
 * enables or disables downloading from the isInstalled flag. Any tap on an enabled row forwards
 * its link and title to the registered DownloadClickListener.
 */
package com.weltavex.waupdater.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weltavex.waupdater.DownloadClickListener
import com.weltavex.waupdater.R
import com.weltavex.waupdater.model.MoreAppsInfo
import com.bumptech.glide.Glide

class MoreAppsRecyclerAdapter : RecyclerView.Adapter<MoreAppsRecyclerAdapter.MyViewHolder>() {

    private var list = arrayListOf<MoreAppsInfo>()
    private var downloadListener: DownloadClickListener? = null

    fun updateList(newList: ArrayList<MoreAppsInfo>) {
        // Stores the given list by reference and redraws all rows.
        list = newList
        notifyDataSetChanged()
    }

    fun setDownloadListener(listener: DownloadClickListener) {
        this.downloadListener = listener
    }

    inner class MyViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        private val txtTitle = view.findViewById<TextView>(R.id.txtTitleMoreItem)
        private val imgLogo = view.findViewById<ImageView>(R.id.imgLogo)
        private val btnDownload = view.findViewById<ImageButton>(R.id.btnDownloadMoreItems)
        private val linearRoot = view.findViewById<LinearLayout>(R.id.linearRoot)

        fun bind(item: MoreAppsInfo) {
            txtTitle.text = item.title
            // Glide is tied to the row's view, so the load follows that view's lifecycle and a
            // recycled row's earlier image request is replaced.
            Glide.with(view).load(item.icon).into(imgLogo)
            // Installed apps get a check and disabled views. The else branch resets a recycled
            // holder that may have shown an installed app.
            if (item.isInstalled) {
                btnDownload.setImageResource(R.drawable.ic_check)
                btnDownload.setBackgroundResource(R.color.transparent)
                btnDownload.isEnabled = false
                linearRoot.isEnabled = false
            } else {
                btnDownload.setImageResource(R.drawable.ic_download)
                btnDownload.setBackgroundResource(R.drawable.btn_background)
                btnDownload.isEnabled = true
                linearRoot.isEnabled = true
            }
            // Button and row share one handler, and while disabled neither delivers a click.
            btnDownload.setOnClickListener {
                onClickDownload(item)
            }
            linearRoot.setOnClickListener {
                onClickDownload(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_more_apps_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Link and title are passed as stored, with no confirmation dialog or analytics event, unlike
     * the main list.
     */
    private fun onClickDownload(item: MoreAppsInfo) {
        downloadListener?.download(item.download_link, item.title)
    }
}
