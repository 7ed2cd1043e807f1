package com.weltavex.waupdater.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import com.weltavex.waupdater.DynamicNotificationBroadcastReceiver
import com.weltavex.waupdater.R
import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView
import java.util.Calendar

@BindingAdapter("otpDataBinding")
fun otpDataBinding(otpView: OtpTextView, otp: String) {
    if (otpView.otp != otp) {
        otpView.setOTP(otp)
    }
}

@InverseBindingAdapter(attribute = "otpDataBinding")
fun getOtp(otpView: OtpTextView): String {
    return otpView.otp
}

@BindingAdapter("app:otpDataBindingAttrChanged")
fun setOTPListeners(otpView: OtpTextView, attrChange: InverseBindingListener) {
    otpView.otpListener = object : OTPListener {
        override fun onInteractionListener() {
            attrChange.onChange()
        }

        override fun onOTPComplete(otp: String?) {
        }
    }
}

private fun shouldAddNewAlarm(context: Context, alarmIntent: Intent): Boolean {
    return PendingIntent.getBroadcast(
        context.applicationContext,
        1000,
        alarmIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_NO_CREATE
    ) == null
}

fun setAlarm(context: Context) {
    val alarmIntent = Intent(context, DynamicNotificationBroadcastReceiver::class.java)
    alarmIntent.action = context.getString(R.string.dynamic_notification_broadcast_action)
    if (shouldAddNewAlarm(context, alarmIntent)) {
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            } else 0

            val alarmTime = Calendar.getInstance()

            alarmTime.timeInMillis = System.currentTimeMillis()

            alarmTime.set(Calendar.HOUR_OF_DAY, 9)

            alarmTime.set(Calendar.MINUTE, 30)

            if (alarmTime.timeInMillis < System.currentTimeMillis()) {
                alarmTime.add(Calendar.DATE, 1)
            }

            Log.d("MyTag", "settingAlarm: ")

            alarmMgr.setInexactRepeating(
                AlarmManager.RTC, alarmTime.timeInMillis, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context.applicationContext, 1000, alarmIntent, flags)
            )
    }


}
