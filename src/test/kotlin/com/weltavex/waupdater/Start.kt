package com.weltavex.waupdater

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): loads the Firestore documents of the file given as -Ddocuments,
 * starts the stand-in API server and the app's launcher activity, and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        System.getProperty("documents")?.let { AppRunner.loadDocuments(File(it).readText()) }
        AppRunner.startServer()
        val activity = AppRunner.launch()
        println(AppRunner.visibleTexts(activity.window.decorView).joinToString("\n"))
    }
}
