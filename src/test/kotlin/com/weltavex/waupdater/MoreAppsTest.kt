/*
 * Robolectric tests of the more-apps screen, reached from its button or its menu item, which lists
 * the active apps from the more_apps documents. Apps already installed get a disabled row and a
 * disabled download button, while a row for any other app opens its download link.
 */
package com.weltavex.waupdater

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {

    /** Starts the app with [installed] on the device and opens the more-apps screen by its button. */
    private fun openMoreApps(installed: String? = null): Activity {
        // Only the package name is registered, which is enough for the screen to count the app as
        // installed.
        installed?.let { name ->
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also { it.packageName = name })
        }
        val activity = AppRunner.launch()
        activity.findViewById<View>(R.id.btnMoreApps).performClick()
        AppRunner.idle()
        return activity
    }

    @Test
    fun `the more-apps button lists the active apps, and an app not installed opens its link`() {
        AppRunner.loadDocuments("""{"more_apps": {
            "a": {"title": "Notes", "icon": "", "download_link": "http://localhost:8766/notes", "active": true, "package_name": "com.example.notes"},
            "b": {"title": "Chat", "icon": "", "download_link": "http://localhost:8766/chat", "active": true, "package_name": "com.example.chat"},
            "c": {"title": "Retired", "icon": "", "download_link": "http://localhost:8766/retired", "active": false}}}""")
        val activity = openMoreApps("com.example.chat")

        val list = activity.findViewById<RecyclerView>(R.id.recyclerMoreApps)
        // Retired is inactive and left out; the remaining two keep the documents' order.
        assertEquals(listOf("Notes", "Chat"), AppRunner.visibleTexts(list))
        val (notes, chat) = List(2) { list.getChildAt(it) }
        assertTrue(notes.isEnabled)
        // Chat is installed, so both its row and its download button are disabled.
        assertFalse(chat.isEnabled)
        assertFalse(chat.findViewById<View>(R.id.btnDownloadMoreItems).isEnabled)
        notes.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // Tapping an app that is not installed starts a view intent for its download link.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://localhost:8766/notes", opened.dataString)
    }

    @Test
    fun `a row scrolled into a holder first used for an installed app can be tapped`() {
        AppRunner.loadDocuments("""{"more_apps": {${(0 until 20).joinToString(",") {
            """"a$it": {"title": "App $it", "icon": "", "download_link": "http://localhost:8766/$it", "active": true, "package_name": "com.example.app$it"}"""
        }}}}""")
        val activity = openMoreApps("com.example.app0")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerMoreApps)
        // Forty scrolls of 40 pixels move 1600 pixels down, so the top rows, among them the
        // disabled one for the installed App 0, leave the screen and their holders are reused for
        // later apps.
        repeat(40) { list.scrollBy(0, 40) }

        // App 19 last means the list reached its end; every reused holder must be enabled again
        // once it is bound to an app that is not installed.
        assertEquals("App 19", AppRunner.visibleTexts(list).last())
        assertTrue(List(list.childCount) { list.getChildAt(it) }.all { it.isEnabled && it.findViewById<View>(R.id.btnDownloadMoreItems).isEnabled })
    }

    @Test
    fun `a document that fails to parse still hides the progress`() {
        // active here is a number, not a boolean, and the document has no icon or download link.
        AppRunner.loadDocuments("""{"more_apps": {"a": {"title": "Notes", "active": 1}}}""")
        val activity = openMoreApps()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun `the menu item opens the screen, which shows the no-data text for no apps`() {
        AppRunner.loadDocuments("{}")
        val activity = AppRunner.launch()
        shadowOf(activity).clickMenuItem(R.id.moreAppsMenu)
        AppRunner.idle()

        // Being attached to the window shows the menu item opened the more-apps screen in this
        // activity.
        assertTrue(activity.findViewById<View>(R.id.recyclerMoreApps).isAttachedToWindow)
        assertEquals(listOf(activity.getString(R.string.no_data)), AppRunner.visibleTexts(activity.findViewById(R.id.txtNoData)))
    }
}
