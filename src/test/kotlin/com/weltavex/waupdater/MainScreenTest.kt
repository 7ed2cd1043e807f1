/*
 * Robolectric tests of the main screen's version list and its banner ad, fed by in-memory
 * Firestore documents and, where needed, a package registered as installed in Robolectric's
 * package manager.
 */
package com.weltavex.waupdater

import android.content.pm.PackageInfo
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Registers a package with a version name, which the main screen shows as the installed
     * version.
     */
    private fun installed(packageName: String, versionName: String) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            PackageInfo().also { it.packageName = packageName; it.versionName = versionName })

    @Test
    fun `lists the active versions with the installed one, and requests an ad`() {
        AppRunner.loadDocuments("""{"version_info": {
            "a": {"title": "WhatsApp", "version": "2.24.1", "active": true, "package_name": "com.whatsapp"},
            "b": {"title": "Business", "version": "2.24.2", "active": true, "package_name": "com.whatsapp.w4b"},
            "c": {"title": "Old", "version": "1.0", "active": false, "package_name": "com.whatsapp"}}}""")
        installed("com.whatsapp", "2.23.0")
        val activity = AppRunner.launch()

        // Document c is inactive and is left out; WhatsApp, installed at 2.23.0, shows that
        // version, while Business, not installed, shows the install label with its trailing space.
        assertEquals(
            listOf("WhatsApp v2.24.1", "Installed Version 2.23.0", "Business v2.24.2", "Install Now "),
            AppRunner.visibleTexts(activity.findViewById(R.id.recyclerItems)))
        assertNotNull(activity.findViewById<AdManagerAdView>(R.id.mainAdView).request)
    }

    @Test
    fun `an empty collection shows the no-data text`() {
        AppRunner.loadDocuments("{}")
        val activity = AppRunner.launch()

        // With no version documents, the no-data view shows the no-data string.
        assertEquals(listOf(activity.getString(R.string.no_data)), AppRunner.visibleTexts(activity.findViewById(R.id.txtNoData)))
    }
}
