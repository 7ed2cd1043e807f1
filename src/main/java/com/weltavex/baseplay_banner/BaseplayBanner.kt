/*
 * Decides whether to show a promotional banner view and where a tap on it leads. On first run it
 * asks Google Play's Install Referrer service for the install referrer. It stores that referrer
 * with a fetch time in private SharedPreferences and forwards it to Firebase Analytics and a
 * Google Analytics campaign receiver; later runs start from the stored value.
 * getBannerFromFirebase reads a banner config from Firestore, refetches the referrer when the
 * stored one is old enough, and maps the referrer's utm_campaign to a campaign document whose url
 * becomes the click target. The async callbacks write the shared fields, and initBanner applies
 * them to the view after each decision.
 */
package com.weltavex.baseplay_banner

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.analytics.CampaignTrackingReceiver
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Work starts from the constructor, so creating an instance triggers the referrer or Firestore
 * lookup at once; the instance is its own listener for the referrer connection.
 */
class BaseplayBanner(private val context: Context, private val bannerView: BaseplayBannerView)
    : InstallReferrerStateListener {

    /**
     * Built once and reused: the OK handler ends its connection, and the time check can start it
     * again later.
     */
    private val referrerClient = InstallReferrerClient.newBuilder(context).build()

    /**
     * Starts false, so the first initBanner call in getBannerFromFirebase hides the view until a
     * config enables it.
     */
    private var showBanner: Boolean = false
    private var bannerTitle: String = ""
    private var bannerDesc: String = ""
    private var bannerIcon: String = ""
    private var referrerUrl: String = ""
    /**
     * Stays null until a campaign or default url is chosen; the click handler reads it when
     * tapped, so a value set after the banner appears still takes effect.
     */
    private var bannerUrl: Uri? = null

    private val firestore: FirebaseFirestore = Firebase.firestore

    /**
     * The file name is the package name followed by BANNER_SHARED_PREF, quote characters included;
     * it holds the referrer string and its fetch time in epoch milliseconds.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(
            context.packageName + BANNER_SHARED_PREF,
            Context.MODE_PRIVATE
        )

    companion object {
        private const val REDIRECT = "redirect"
        private const val DIRECT = "direct"
        private const val TAG = "BaseplayBanner"
        private const val BANNER_SHARED_PREF = "\"_baseplay_banner\""
        private const val SHARED_REFERRER = "SHARED_REFERRER"
        private const val SHARED_REFERRER_TIME = "SHARED_REFERRER_TIME"
    }

    init {
        // A stored referrer exists only after an OK response was handled; FEATURE_NOT_SUPPORTED
        // and SERVICE_UNAVAILABLE store nothing, so each new instance retries the connection.
        if (!sharedPreferences.contains(SHARED_REFERRER)) {
            // Try to call to Google Play and fetch the referrerUrl
            referrerClient.startConnection(this)
        } else {
            // Get data from SharedPreferences
            getBannerFromFirebase()
        }
    }

    /**
     * Every outcome ends in initBanner except the refetch branch; the outer catch covers only
     * errors raised before the async listeners are registered.
     */
    private fun getBannerFromFirebase() {
        try {
            initBanner()

            // Falls back to an empty string, which later yields no utm_campaign.
            referrerUrl = sharedPreferences.getString(SHARED_REFERRER, "") ?: ""

            firestore.collection("settings")
                .document("banner")
                .get()
                .addOnSuccessListener { documents ->
                    try {

                        if (documents.data != null) {
                            // The Firestore map is turned into JSON text so Gson can fill
                            // BannerFirebaseData; fields missing from the document stay null and
                            // get the defaults below.
                            val bannerConfig: BannerFirebaseData = Gson().fromJson(
                                JSONObject(documents.data?.toMutableMap() ?: mutableMapOf<String, Any>()).toString(),
                                BannerFirebaseData::class.java
                            )

                            bannerTitle = bannerConfig.title ?: ""
                            bannerDesc = bannerConfig.description ?: ""
                            bannerIcon = bannerConfig.icon ?: ""

                            // Check Condition of Time
                            val maxDays = bannerConfig.maxDays ?: Long.MAX_VALUE

                            // A missing maxDays keeps the stored referrer. When the check passes,
                            // the stored referrer is fetched again and the banner stays hidden from
                            // the initBanner call at the start. The OK handler then stores a fresh
                            // time and reruns this lookup.
                            if (checkTimeCondition(maxDays)) {
                                // Fetch the referrer again from Google Play Install Referrer.
                                referrerClient.startConnection(this)
                                return@addOnSuccessListener
                            }

                            // enabled must be exactly true; null or false skips to the final
                            // initBanner call with showBanner unchanged.
                            if (bannerConfig.enabled == true) {
                                // Check Condition of Referrer
                                showBanner = true

                                val sanitizer = UrlQuerySanitizer()
                                sanitizer.allowUnregisteredParamaters = true
                                // parseUrl reads only the query, so the dummy base makes the raw
                                // referrer into one; for referrer utm_campaign=spring, utmCampaign
                                // is spring and utmContent is null, since getValue returns null
                                // for absent keys.
                                sanitizer.parseUrl("http://example.com/?$referrerUrl")

                                val utmContent = sanitizer.getValue("utm_content")
                                val utmCampaign = sanitizer.getValue("utm_campaign")

                                Log.d(TAG, "utm_content: $utmContent \tutm_campaign: $utmCampaign")

                                // Let's check if utmCampaign has some value
                                if (utmCampaign != "" && utmCampaign != null) {

                                    // Campaign document ids equal the utm_campaign value, so the
                                    // lookup and the later creation address the same document.
                                    firestore.collection("campaign")
                                        .document(utmCampaign)
                                        .get()
                                        .addOnSuccessListener { document ->
                                            try {
                                                // Document exist
                                                if (document.data != null) {
                                                    // If not empty, then get the url from it
                                                    val campaignFBData: BannerFirebaseCampaign =
                                                        Gson().fromJson(
                                                            JSONObject(document.data!!.toMutableMap()).toString(),
                                                            BannerFirebaseCampaign::class.java
                                                        )

                                                    // Check if "name" value of the document is equals to "utmCampaign"
                                                    if (campaignFBData.name == utmCampaign && campaignFBData.url != "") {
                                                        // Appends with &, so it joins onto a query already
                                                        // in the url: a url ending in ?id=1 with utm_content
                                                        // abc ends in ?id=1&session=abc.
                                                        bannerUrl = if (utmContent != null && utmContent != "") {
                                                            Uri.parse("${campaignFBData.url}&session=$utmContent")
                                                        } else {
                                                            Uri.parse(campaignFBData.url)
                                                        }

                                                    } else {
                                                        // Check the global always show banner value
                                                        if (bannerConfig.alwaysShown == true) {
                                                            // A name mismatch or an empty url falls back to
                                                            // defaultUrl only when alwaysShown is true;
                                                            // otherwise the banner is hidden.
                                                            bannerUrl =
                                                                Uri.parse(bannerConfig.defaultUrl)
                                                        } else {
                                                            showBanner = false
                                                        }
                                                    }
                                                } else {
                                                    // Document doesn't exist.

                                                    // Check the global always show banner value
                                                    if (bannerConfig.alwaysShown == true) {
                                                        bannerUrl =
                                                            Uri.parse(bannerConfig.defaultUrl)
                                                    } else {
                                                        showBanner = false
                                                    }

                                                    // Create the document with the campaign name and an empty url
                                                    val campaign = hashMapOf(
                                                        "name" to utmCampaign,
                                                        "url" to ""
                                                    )

                                                    // Document ID is utmCampaign
                                                    firestore.collection("campaign")
                                                        .document(utmCampaign)
                                                        .set(campaign)
                                                }

                                                // Runs after the nested lookup settles, so the view
                                                // reflects the final showBanner and bannerUrl; a
                                                // newly created campaign document has an empty url
                                                // and leads to the fallback branch on later runs.
                                                initBanner()
                                            } catch (e: Exception) {
                                                // Any parse or Uri error in the campaign handling
                                                // hides the banner.
                                                showBanner = false
                                                initBanner()
                                                Log.e(
                                                    TAG,
                                                    "getBannerFromFirebase: ${e.message}",
                                                    e
                                                )
                                            }
                                        }
                                        .addOnFailureListener {
                                            // A failed campaign read hides the banner rather than
                                            // using defaultUrl.
                                            showBanner = false
                                            initBanner()
                                        }
                                } else {
                                    // Here utmCampaign is empty
                                    // Check the global always show banner value
                                    if (bannerConfig.alwaysShown == true) {
                                        bannerUrl = Uri.parse(bannerConfig.defaultUrl)
                                    } else {
                                        showBanner = false
                                    }
                                }

                                // Runs right after the campaign lookup is registered, before it
                                // answers, so with a campaign the banner may show while bannerUrl
                                // is still null until the nested listener calls initBanner again.
                                initBanner()
                            }
                        } else {
                            // A missing banner document hides the banner.
                            showBanner = false
                        }

                        // Repeats the call above when enabled is true and applies the unchanged
                        // state when it is not.
                        initBanner()
                    } catch (e: Exception) {
                        showBanner = false
                        initBanner()
                        Log.e(TAG, "getBannerFromFirebase: ${e.message}", e)
                    }
                }
                .addOnFailureListener { exception ->
                    showBanner = false
                    // A failed config read hides the banner.
                    initBanner()
                    Log.e(TAG, "Banner Error getting documents.", exception)
                }
        } catch (e: Exception) {
            // Errors thrown before the listeners are registered also hide the banner.
            showBanner = false
            initBanner()
            Log.e(TAG, "error while initialize banner: " + e.message, e)
        }
    }

    /**
     * Only OK stores anything; codes such as DEVELOPER_ERROR match no branch and do nothing.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerResponse.OK -> {
                // Connection established.
                val response: ReferrerDetails = referrerClient.installReferrer
                // This local shadows the field, which getBannerFromFirebase fills only from
                // SharedPreferences; that is why the value is stored before that call.
                val referrerUrl = response.installReferrer
                Firebase.analytics.logEvent("install_referrer") {
                    param("referrer_url", referrerUrl)
                }

                sendToGA(referrerUrl)

                sharedPreferences.edit().putString(SHARED_REFERRER, referrerUrl).apply()
                // Resets the age used by checkTimeCondition, so the lookup below sees zero days
                // and, for any maxDays above zero, goes on to the campaign logic.
                sharedPreferences.setInstallReferrerFetchTime(Calendar.getInstance().time.time)

                getBannerFromFirebase()

                // The Firestore lookup is async, so the connection ends before its listener runs;
                // a later refetch reopens it with startConnection.
                referrerClient.endConnection()
            }
            // Sets showBanner but does not call initBanner, so the view keeps its current
            // visibility.
            InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                // API not available on the current Play Store app.
                showBanner = false
                Log.i("InstallRefer", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED")
            }
            // Same as above: nothing is stored, and the view is left as it was.
            InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                // Connection couldn't be established.
                showBanner = false
                Log.i("InstallRefer", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE")
            }
        }
    }

    /**
     * Feeds the referrer to the Google Analytics campaign receiver by calling its onReceive
     * directly with an intent shaped like the Play Store INSTALL_REFERRER broadcast, not through
     * the system.
     */
    private fun sendToGA(referrerUrl: String) {
        try {
            val gaCampaignTrackingReceiver = CampaignTrackingReceiver()

            val receiverIntent = Intent("com.android.vending.INSTALL_REFERRER")
            receiverIntent.putExtra("referrer", referrerUrl)
            gaCampaignTrackingReceiver.onReceive(context.applicationContext, receiverIntent)
        } catch (e: Exception) {
            Log.e(TAG, "sendToGA: " + e.message, e)

            // The failure is also reported as a campaign_tracking_error analytics event with the
            // exception message.
            Firebase.analytics.logEvent("campaign_tracking_error") {
                param("error", e.message.toString())
            }
        }
    }

    /**
     * No reconnect is attempted; a dropped connection leaves the banner state as it was.
     */
    override fun onInstallReferrerServiceDisconnected() {
    }

    /**
     * Applies the shared state to the view; each call sets a new click listener, which reads
     * bannerUrl only when tapped.
     */
    private fun initBanner() {
        if (showBanner) {
            bannerView.visibility = VISIBLE

            bannerView.setData(bannerTitle, bannerDesc, bannerIcon)

            bannerView.setOnClickListener {
                try {
                    val openLinkIntent = Intent(Intent.ACTION_VIEW)
                    Log.d(TAG, "initBanner: BannerUrl is $bannerUrl")

                    // A null bannerUrl makes the tap do nothing; any exception from startActivity
                    // is caught and logged.
                    bannerUrl?.let { uri ->
                        openLinkIntent.data = uri
                        context.startActivity(openLinkIntent)
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "onBannerClick: " + e.message, e)
                }
            }
        } else {
            bannerView.visibility = GONE
        }
    }

    /**
     * Returns true when the referrer should be fetched again.
     */
    private fun checkTimeCondition(maxDays: Long): Boolean {
        val lastTime: Long = sharedPreferences.getInstallReferrerFetchTime()
        val currentTime = Calendar.getInstance().time.time // this is current time
        // 0 is the default when no time was stored, and it forces a fetch.
        if (lastTime == 0L) {
            return true
        }

        val diff = currentTime - lastTime
        // toDays truncates, so 47 hours gives 1. With maxDays 30, a time stored 10 days ago gives
        // false and one stored 30 days ago gives true; Long.MAX_VALUE never passes.
        val diffDays = TimeUnit.MILLISECONDS.toDays(diff)
        Log.d(TAG, "Diff in days is : $diffDays")

        return diffDays >= maxDays
    }

    /**
     * Epoch milliseconds of the last successful referrer fetch, or 0 if none was stored.
     */
    private fun SharedPreferences.getInstallReferrerFetchTime(): Long {
        return getLong(SHARED_REFERRER_TIME, 0)
    }

    private fun SharedPreferences.setInstallReferrerFetchTime(time: Long) {
        // apply writes to disk in the background, but reads through this SharedPreferences
        // instance see the new value at once.
        edit().putLong(SHARED_REFERRER_TIME, time).apply()
    }
}
