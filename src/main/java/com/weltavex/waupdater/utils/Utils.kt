/*
 * Holds shared helpers for the app: keyboard and toast display, reading login and subscription
 * state from SharedPreferences, the logout dialog, two-way data binding for an OTP input, and
 * scheduling a daily notification alarm. Login state is a non-empty JWT stored under one
 * preferences key, and the subscription flag is written next to it. parseJWTToken and the logout
 * dialog are the only code here that writes both values, and the menu helpers read the token to
 * choose between login and logout.
 */
package com.weltavex.waupdater.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import com.auth0.android.jwt.JWT
import com.weltavex.waupdater.DynamicNotificationBroadcastReceiver
import com.weltavex.waupdater.R
import com.weltavex.waupdater.activity.AuthActivity
import com.weltavex.waupdater.model.jwt.Subscription
import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView
import java.util.Calendar

object Utils {

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When no view has focus, a new View built from the activity supplies the window token, so
        // the call still has a view to use.
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    fun showToast(context: Context, message: String) {
        // An empty message shows no toast at all. The two error codes below are replaced by
        // localized strings, and any other text is shown as given.
        if (message.isNotEmpty()) {
            var messageToShow = message
            if (message == "WRONG_EMAIL_PHONE_ERROR") messageToShow =
                context.getString(R.string.enter_valid_emails)
            if (message == "WRONG_PHONE_ERROR") messageToShow =
                context.getString(R.string.error_phone_number)

            Toast.makeText(context, messageToShow, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The token is stored even when it grants no subscription, so a decoded token always counts as
     * logged in. The result is true only if the "subscriptions" claim holds an entry with product
     * 11 whose billing says it has been paid. A missing claim leaves the result false.
     */
    fun parseJWTToken(jwtToken: String, sharedPreferences: SharedPreferences): Boolean {
        val jwt = JWT(jwtToken)
        var isSubscribedUser = false

        val subs = jwt.claims["subscriptions"]
        subs?.asArray(Subscription::class.java)?.let {
                sub ->

            isSubscribedUser = sub.any { s -> s.product == 11 && s.billing.hasPaid }
        }

        sharedPreferences.setJWTToken(jwtToken)
        sharedPreferences.setPurchaseStatus(isSubscribedUser)

        return isSubscribedUser
    }

    fun setLogInOrOutMenuItem(menu: Menu?, sharedPreferences: SharedPreferences, resources: Resources) {
        // The icon and the title both depend only on whether a stored token exists. A null menu or
        // a missing loginMenu item is skipped.
        menu?.findItem(R.id.loginMenu)?.let { it.icon = getLoginOrLogOutIcon(sharedPreferences, resources) }
        menu?.findItem(R.id.loginMenu)?.let { it.title = getLoginOrLogOutTitle(sharedPreferences, resources) ?: "" }
    }

    private fun getLoginOrLogOutIcon(sharedPreferences: SharedPreferences, resources: Resources): Drawable? {
        return ResourcesCompat.getDrawable(
            resources,
            if (sharedPreferences.getJWTToken().isNotEmpty()) R.drawable.ic_logout else R.drawable.ic_login,
            null
        )
    }

    private fun getLoginOrLogOutTitle(sharedPreferences: SharedPreferences, resources: Resources): String? {
        val status = if (sharedPreferences.getJWTToken().isNotEmpty()) {
            R.string.logout
        } else R.string.login

        return resources.getString(status, null)
    }

    /**
     * Logging out empties the stored token, which is what getJWTToken callers read as logged out.
     * It also clears the purchase flag and sends the "LOGIN_OR_OUT_BROADCAST" action so that
     * listeners can refresh.
     */
    fun showLogOutDialog(activity: Activity, sharedPreferences: SharedPreferences) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_msg)
            .setPositiveButton(R.string.logout) { dialogInterface, _ ->
                sharedPreferences.setJWTToken("")
                sharedPreferences.setPurchaseStatus(false)
                val intent = Intent("LOGIN_OR_OUT_BROADCAST")
                activity.sendBroadcast(intent)
                showToast(
                    activity,
                    activity.getString(R.string.logout_successfully)
                )
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create()
            .show()
    }

    /**
     * This is private, so only parseJWTToken and logout set the subscription flag here.
     */
    private fun SharedPreferences.setPurchaseStatus(isPurchased: Boolean) {
        this.edit()
            .putBoolean("SHARED_IS_SUBSCRIBED_USER", isPurchased)
            .apply()
    }

    fun SharedPreferences.getPurchaseStatus(): Boolean {
        return this.getBoolean("SHARED_IS_SUBSCRIBED_USER", false)
    }

    fun SharedPreferences.setJWTToken(token: String) {
        this.edit()
            .putString("SHARED_JWT_TOKEN", token)
            .apply()
    }

    fun SharedPreferences.getJWTToken(): String {
        // An absent key yields "", which means logged out.
        return this.getString("SHARED_JWT_TOKEN", "").orEmpty()
    }

    fun openAuthActivity(activity: Activity) {
        activity.startActivity(Intent(activity, AuthActivity::class.java))
    }

    fun SharedPreferences.isAppOpenedFirstTime(): Boolean {
        // This defaults to true until setOpenedFirstTimeFalse writes false, so a fresh install
        // reads true.
        return this.getBoolean("SHARED_IS_OPENED_FIRST_TIME", true)
    }

    fun SharedPreferences.setOpenedFirstTimeFalse() {
        this.edit()
            .putBoolean("SHARED_IS_OPENED_FIRST_TIME", false)
            .apply()
    }
}

@BindingAdapter("otpDataBinding")
fun otpDataBinding(otpView: OtpTextView, otp: String) {
    // The unchanged-value check stops a value that the binding pushes back after onChange from
    // resetting the view's input again.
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
    // This replaces any listener already set on the view. Each interaction makes the binding call
    // getOtp to read the current code.
    otpView.otpListener = object : OTPListener {
        override fun onInteractionListener() {
            attrChange.onChange()
        }

        override fun onOTPComplete(otp: String?) {
        }
    }
}

/**
 * FLAG_NO_CREATE returns null when no matching PendingIntent exists yet. Request code 1000 and the
 * intent's action must match setAlarm for this check to detect an alarm that is already set.
 */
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
    // Without this check, each call would re-register the alarm.
    if (shouldAddNewAlarm(context, alarmIntent)) {
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            } else 0

            val alarmTime = Calendar.getInstance()

            alarmTime.timeInMillis = System.currentTimeMillis()

            alarmTime.set(Calendar.HOUR_OF_DAY, 9)

            alarmTime.set(Calendar.MINUTE, 30)

            // If 9:30 has already passed today, the alarm moves to tomorrow. For example, a call
            // at 10:00 fires first at 9:30 the next day, while a call at 8:00 fires the same day.
            if (alarmTime.timeInMillis < System.currentTimeMillis()) {
                alarmTime.add(Calendar.DATE, 1)
            }

            Log.d("MyTag", "settingAlarm: ")

            // RTC alarms do not wake the device. Inexact repeating lets the system shift each
            // daily firing.
            alarmMgr.setInexactRepeating(
                AlarmManager.RTC, alarmTime.timeInMillis, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context.applicationContext, 1000, alarmIntent, flags)
            )
    }


}
