/*
 * Drives the download-and-install flow of the app's single version_info row. It installs the given
 * WhatsApp version, taps the row or its button, checks the DownloadManager request, completes the
 * download by hand and checks the APK install intent. The cases cover an outdated app with install
 * permission, a missing app that asks before downloading, an up-to-date row that is disabled, and
 * a missing permission that sends the user to settings, installs on return and shows a dialog when
 * the install fails.
 */
package com.weltavex.waupdater

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadInstallTest.TypedDownloadManager::class])
class DownloadInstallTest {

    /** Robolectric's DownloadManager, which also answers the downloaded file's type. */
    @Implements(DownloadManager::class)
    class TypedDownloadManager : ShadowDownloadManager() {
        /**
         * Answers the type that complete sets on the request, or null if none was set.
         */
        @Implementation
        fun getMimeTypeForDownloadedFile(id: Long) =
            Shadow.extract<ShadowDownloadManager.ShadowRequest>(getRequest(id)).mimeType?.toString()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val downloadManager = app.getSystemService(DownloadManager::class.java)
    private val apkType = "application/vnd.android.package-archive"

    /**
     * The listed version is 2.24.1; a null installedVersion leaves com.whatsapp not installed.
     */
    private fun start(installedVersion: String?): Activity {
        AppRunner.loadDocuments("""{"version_info": {"a": {"title": "WhatsApp", "version": "2.24.1",
            "download_link": "http://localhost:8766/wa.apk", "active": true, "package_name": "com.whatsapp"}}}""")
        installedVersion?.let { version ->
            shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "com.whatsapp"; it.versionName = version })
        }
        return AppRunner.launch()
    }

    private fun row(activity: Activity): View = activity.findViewById<RecyclerView>(R.id.recyclerItems).getChildAt(0)

    /**
     * Walks the cursor over every enqueued download and collects their ids; use closes the cursor.
     */
    private fun downloadIds() = downloadManager.query(DownloadManager.Query()).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
    }

    /** Plays DownloadManager: the download is complete, with the type the server gave. */
    private fun complete(id: Long) {
        // Sets the APK type and marks the request successful, then broadcasts the completion for
        // this id and idles so the app's receiver runs.
        val request = shadowOf(downloadManager).getRequest(id).setMimeType(apkType)
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppRunner.idle()
    }

    /**
     * The install intent views the downloaded file's URI with the APK type.
     */
    private fun assertInstallIntent(intent: Intent, id: Long) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(downloadManager.getUriForDownloadedFile(id), intent.data)
        assertEquals(apkType, intent.type)
    }

    @Test
    fun `tapping an outdated row downloads it, and the finished download is installed`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // 2.23.0 is below the listed 2.24.1, so the row counts as outdated.
        val activity = start("2.23.0")
        row(activity).performClick()
        AppRunner.idle()

        val id = downloadIds().single()
        assertEquals("http://localhost:8766/wa.apk",
            Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloadManager).getRequest(id)).uri.toString())
        // A dialog shows while downloading and is dismissed once complete runs.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing)
        complete(id)
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing)
        // The install is started for a result, so its outcome comes back to the activity.
        assertInstallIntent(shadowOf(activity).nextStartedActivityForResult.intent, id)
    }

    @Test
    fun `an app not installed asks before downloading, and an up-to-date one can't be tapped`() {
        val activity = start(null)
        row(activity).findViewById<View>(R.id.btnDownload).performClick()
        AppRunner.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Download item", shadowOf(dialog).title)
        // Nothing is enqueued until the dialog's positive button is pressed.
        assertTrue(downloadIds().isEmpty())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        assertEquals(1, downloadIds().size)

        val upToDate = row(start("2.24.1"))
        // A matching version disables both the row and its button.
        assertFalse(upToDate.isEnabled)
        assertFalse(upToDate.findViewById<View>(R.id.btnDownload).isEnabled)
    }

    @Test
    fun `without install permission the settings open and the download installs on return, and a failed install shows a dialog`() {
        val activity = start("2.23.0")
        row(activity).performClick()
        AppRunner.idle()
        val id = downloadIds().single()
        complete(id)
        // Without install permission, the finished download opens the unknown-sources settings
        // instead of installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A fresh launch with permission now granted acts as the return from settings and starts
        // the pending install.
        val returned = AppRunner.launch()
        val install = shadowOf(returned).nextStartedActivityForResult
        assertInstallIntent(install.intent, id)
        // RESULT_FIRST_USER as the install's result leads to the install_failed dialog.
        shadowOf(returned).receiveResult(install.intent, Activity.RESULT_FIRST_USER, null)
        AppRunner.idle()
        assertEquals(app.getString(R.string.install_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
