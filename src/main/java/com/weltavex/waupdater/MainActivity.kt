/*
 * Hosts the main screen. On creation it shows the banner and schedules the daily alarm, and when a
 * JWT is stored it refreshes that token and hands the new one to Utils.parseJWTToken. The
 * toolbar's login item opens the auth screen when no token is stored and a log-out dialog
 * otherwise. A receiver for LOGIN_OR_OUT_BROADCAST rebuilds the menu after either action.
 * ProgressListener is met by showing or hiding the progress bar.
 */
package com.weltavex.waupdater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.weltavex.baseplay_banner.BaseplayBanner
import com.weltavex.waupdater.utils.Utils
import com.weltavex.waupdater.utils.Utils.getJWTToken
import com.weltavex.waupdater.utils.setAlarm

class MainActivity : AppCompatActivity(), ProgressListener {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressBar: ProgressBar
    private val splashViewModel by viewModels<SplashViewModel>()

    /** A login or log-out elsewhere changes the toolbar's login item. */
    private val loginOrOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)
        sharedPreferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(loginOrOutReceiver, IntentFilter("LOGIN_OR_OUT_BROADCAST"))

        BaseplayBanner(this, findViewById(R.id.bannerView))
        setAlarm(this)

        val token = sharedPreferences.getJWTToken()
        if (token.isNotEmpty()) {
            // Observed before the refresh starts; a result without a token leaves the stored one
            // as it is.
            splashViewModel.newToken.observe(this) { result ->
                result.data?.token?.let { Utils.parseJWTToken(it, sharedPreferences) }
            }
            splashViewModel.refreshToken(token)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.loginMenu) {
            if (sharedPreferences.getJWTToken().isEmpty()) Utils.openAuthActivity(this)
            else Utils.showLogOutDialog(this, sharedPreferences)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showHideProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        unregisterReceiver(loginOrOutReceiver)
        super.onDestroy()
    }
}
