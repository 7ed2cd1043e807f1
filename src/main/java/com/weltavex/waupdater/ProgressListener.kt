/*
 * Callback contract for asking a host to show or hide progress.
 */
package com.weltavex.waupdater

interface ProgressListener {


    fun showHideProgress(show:Boolean)

}
