package com.weltavex.waupdater

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.weltavex.waupdater.server.StandInApiServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** Runs the app under Robolectric as the system would, for the start command and the tests. */
object AppRunner {

    private var server: StandInApiServer? = null

    /** The stand-in API server, on the port of the app's base-URL setting. */
    fun startServer() {
        if (server == null) {
            val app = RuntimeEnvironment.getApplication()
            server = StandInApiServer(URI(app.getString(R.string.api_base_url)).port).start()
        }
    }

    /** Replaces the Firestore documents: collection → document id → fields. */
    fun loadDocuments(json: String) {
        Firebase.firestore.documents.clear()
        val collections = JSONObject(json)
        for (collection in collections.keys()) {
            val documents = collections.getJSONObject(collection)
            for (id in documents.keys()) {
                val fields = documents.getJSONObject(id)
                Firebase.firestore.collection(collection).document(id)
                    .set(fields.keys().asSequence().associateWith { fields.get(it) })
            }
        }
    }

    /** Starts the manifest's launcher activity. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get().also { idle() }
    }

    /** Runs the main thread's pending work until [done], waiting for other threads (the API calls). */
    fun idle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts a person sees on the screen: each shown text, or the description of a view without one. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        view.contentDescription != null -> listOf("[${view.contentDescription}]")
        else -> emptyList()
    }
}
