/*
 * Callback for a download action, given the file's URL and title.
 */
package com.weltavex.waupdater

interface DownloadClickListener {
    fun download(fileUrl: String, title: String)
}
