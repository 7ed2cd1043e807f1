package com.weltavex.waupdater.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.auth0.android.jwt.JWT
import com.weltavex.waupdater.R
import com.weltavex.waupdater.activity.AuthActivity
import com.weltavex.waupdater.model.jwt.Subscription

object Utils {

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    fun showToast(context: Context, message: String) {
        if (message.isNotEmpty()) {
            var messageToShow = message
            if (message == "WRONG_EMAIL_PHONE_ERROR") messageToShow =
                context.getString(R.string.enter_valid_emails)
            if (message == "WRONG_PHONE_ERROR") messageToShow =
                context.getString(R.string.error_phone_number)

            Toast.makeText(context, messageToShow, Toast.LENGTH_SHORT).show()
        }
    }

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
        return this.getString("SHARED_JWT_TOKEN", "").orEmpty()
    }

    fun openAuthActivity(activity: Activity) {
        activity.startActivity(Intent(activity, AuthActivity::class.java))
    }

    fun SharedPreferences.isAppOpenedFirstTime(): Boolean {
        return this.getBoolean("SHARED_IS_OPENED_FIRST_TIME", true)
    }

    fun SharedPreferences.setOpenedFirstTimeFalse() {
        this.edit()
            .putBoolean("SHARED_IS_OPENED_FIRST_TIME", false)
            .apply()
    }
}
