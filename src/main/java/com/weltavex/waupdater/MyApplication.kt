/*
 * Initializes Firebase and builds the app-wide Retrofit client and AdsHelper once per process,
 * keeping them in companion properties that other code reads. Those lateinit properties throw if
 * read before onCreate has run.
 */
package com.weltavex.waupdater

import android.app.Application
import com.google.firebase.FirebaseApp
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyApplication : Application() {

    companion object {
        lateinit var retrofit: Retrofit
        lateinit var adsHelper: AdsHelper
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // The base URL is a setting (res/values/strings.xml): it points at this machine.
        retrofit = Retrofit.Builder()
            .baseUrl(getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        adsHelper = AdsHelper()
    }
}
