/*
 * Checks that launching the app schedules exactly one repeating RTC alarm at 9:30 local time and
 * that firing it posts a notification opening MainActivity. It also checks that a second launch
 * adds no alarm.
 */
package com.weltavex.waupdater

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DailyNotificationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the alarms scheduled so far.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun `the start sets a daily alarm at 9 30 whose broadcast posts a notification that opens the app`() {
        AppRunner.loadDocuments("{}")
        AppRunner.launch()
        val alarm = alarms.single()
        // Converts the trigger time to local hour and minute, expected to be 9 and 30.
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(AlarmManager.RTC, 9, 30), listOf(alarm.type, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)

        // Sends the alarm's broadcast; idle then lets the receiver run on the main looper.
        alarm.operation!!.send()
        AppRunner.idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun `a second start sets no second alarm`() {
        AppRunner.loadDocuments("{}")
        AppRunner.launch()
        AppRunner.launch()
        assertEquals(1, alarms.size)
    }
}
