/*
 * On each alarm broadcast, makes sure the notification channel exists, then posts one notification
 * whose tap starts MainActivity and removes it.
 */
package com.weltavex.waupdater

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Receives the daily alarm of setAlarm and posts a notification that opens the app. */
class DynamicNotificationBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "daily_notification"
        /**
         * A fixed id, so a new day's notification replaces one still shown instead of adding
         * another.
         */
        const val NOTIFICATION_ID = 1000
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = NotificationManagerCompat.from(context)
        // Runs on every receive; creating a channel whose id already exists keeps that channel
        // rather than adding a second one.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel))
                .build()
        )
        // Immutable, with request code 0, and it opens MainActivity with an explicit intent.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(context.getString(R.string.notification_text))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
