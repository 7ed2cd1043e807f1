/*
 * Hosts the authentication screen: it inflates its data-bound layout and routes the on-screen back
 * button to the normal back behaviour.
 */
package com.weltavex.waupdater.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.weltavex.waupdater.databinding.ActivityAuthBinding
import com.weltavex.waupdater.R

class AuthActivity : AppCompatActivity() {

    private lateinit var binding:ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= DataBindingUtil.setContentView(this,R.layout.activity_auth)

        binding.backButton.setOnClickListener {
            // Delegates to the standard back handling rather than calling finish(), so any
            // registered back callbacks still run.
            onBackPressed()
        }

    }
}
