// Stand-in for Google Analytics' campaign receiver (play-services-analytics, not served): it logs
// the referrer that it is handed, where Analytics would record the campaign.
package com.google.android.gms.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CampaignTrackingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("CampaignTracking", "campaign referrer: ${intent.getStringExtra("referrer")}")
    }
}
