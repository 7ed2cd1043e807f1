package com.weltavex.waupdater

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

    @Test
    fun `the more-apps button lists the active apps, and an app not installed opens its link`() {
        AppRunner.loadDocuments("""{"more_apps": {
            "a": {"title": "Notes", "icon": "", "download_link": "http://localhost:8766/notes", "active": true, "package_name": "com.example.notes"},
            "b": {"title": "Chat", "icon": "", "download_link": "http://localhost:8766/chat", "active": true, "package_name": "com.example.chat"},
            "c": {"title": "Retired", "icon": "", "download_link": "http://localhost:8766/retired", "active": false}}}""")
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().also { it.packageName = "com.example.chat" })
        val activity = AppRunner.launch()
        activity.findViewById<View>(R.id.btnMoreApps).performClick()
        AppRunner.idle()

        val list = activity.findViewById<RecyclerView>(R.id.recyclerMoreApps)
        assertEquals(listOf("Notes", "Chat"), AppRunner.visibleTexts(list))
        val (notes, chat) = List(2) { list.getChildAt(it) }
        assertTrue(notes.isEnabled)
        assertFalse(chat.isEnabled)
        assertFalse(chat.findViewById<View>(R.id.btnDownloadMoreItems).isEnabled)
        notes.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://localhost:8766/notes", opened.dataString)
    }

    @Test
    fun `the menu item opens the screen, which shows the no-data text for no apps`() {
        AppRunner.loadDocuments("{}")
        val activity = AppRunner.launch()
        shadowOf(activity).clickMenuItem(R.id.moreAppsMenu)
        AppRunner.idle()

        assertTrue(activity.findViewById<View>(R.id.recyclerMoreApps).isAttachedToWindow)
        assertEquals(listOf(activity.getString(R.string.no_data)), AppRunner.visibleTexts(activity.findViewById(R.id.txtNoData)))
    }
}
