/*
 * Starts the app under Robolectric with settings and campaign documents loaded and an install
 * referrer served through a registered Play Store referrer service. It then checks the banner's
 * texts, its visibility and the link a click opens. The cases cover a known campaign, a settings
 * document without maxDays, an unknown campaign with and without alwaysShown, and a disabled
 * banner.
 */
package com.weltavex.waupdater

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts calls to the referrer service, so a test can check how often the app asked.
     */
    private var referrerAsked = 0

    /** Plays Google Play: a Play Store that the install-referrer client accepts, and its referrer service. */
    private fun playStore(referrer: String) {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = service.packageName; it.versionCode = 80837300 })
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding the service returns this binder; each call increments the counter and returns
        // the given referrer string.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?): Bundle = bundleOf("install_referrer" to referrer).also { referrerAsked++ }
        })
    }

    /**
     * maxDays is pasted as raw JSON together with its trailing comma, so an empty string drops the
     * field from the document.
     */
    private fun start(referrer: String, enabled: Boolean = true, alwaysShown: Boolean = false, maxDays: String = "\"maxDays\": 30,"): Activity {
        AppRunner.loadDocuments("""{"settings": {"banner": {"title": "Spring offer", "description": "Half price", "icon": "",
            $maxDays "enabled": $enabled, "alwaysShown": $alwaysShown, "defaultUrl": "http://localhost:8766/default"}},
            "campaign": {"spring": {"name": "spring", "url": "http://localhost:8766/offer?a=1"}}}""")
        // Registered before launch, so the service is there when the app starts.
        playStore(referrer)
        return AppRunner.launch()
    }

    private fun banner(activity: Activity): View = activity.findViewById(R.id.bannerView)

    private fun clickOpens(activity: Activity): String? {
        banner(activity).performClick()
        // Null unless the click started an ACTION_VIEW intent; otherwise it is the opened URL.
        return shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    @Test
    fun `the referrer's campaign shows the banner with its link, and a second start asks Play no more`() {
        val activity = start("utm_source=ads&utm_campaign=spring&utm_content=abc")
        assertEquals(listOf("Spring offer", "Half price"), AppRunner.visibleTexts(banner(activity)))
        // Expects the campaign's URL with utm_content appended as session: offer?a=1 becomes
        // offer?a=1&session=abc.
        assertEquals("http://localhost:8766/offer?a=1&session=abc", clickOpens(activity))

        val again = AppRunner.launch()
        // Still 1 after the second launch, yet the banner shows again, so the referrer is not
        // asked a second time.
        assertEquals(1, referrerAsked)
        assertEquals(View.VISIBLE, banner(again).visibility)
    }

    @Test
    fun `a settings document without maxDays still shows the banner`() {
        assertEquals(View.VISIBLE, banner(start("utm_campaign=spring", maxDays = "")).visibility)
    }

    @Test
    fun `an unknown campaign is created and falls back to the default link when always shown, else hides`() {
        val shown = start("utm_campaign=autumn", alwaysShown = true)
        // The unknown campaign is written to Firestore with an empty url.
        assertEquals(mapOf("name" to "autumn", "url" to ""), Firebase.firestore.documents["campaign"]!!["autumn"])
        assertEquals("http://localhost:8766/default", clickOpens(shown))

        // The same unknown campaign without alwaysShown leaves the banner hidden.
        assertEquals(View.GONE, banner(start("utm_campaign=autumn")).visibility)
    }

    @Test
    fun `a disabled banner stays hidden`() {
        assertEquals(View.GONE, banner(start("utm_campaign=spring", enabled = false)).visibility)
    }
}
