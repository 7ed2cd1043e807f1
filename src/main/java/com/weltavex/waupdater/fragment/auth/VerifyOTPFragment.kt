/*
 * Shows the phone number from the arguments and sends the entered code with ARG_TOKEN when Verify
 * is tapped. When a non-empty JWT arrives, it parses the token into the shared preferences,
 * announces the login and closes the activity.
 */
package com.weltavex.waupdater.fragment.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.weltavex.waupdater.SHARED_PREF
import com.weltavex.waupdater.databinding.FragmentVerifyOtpBinding
import com.weltavex.waupdater.utils.Utils

/** Checks the code sent for the request's token (ARG_TOKEN) to ARG_PHONE, and logs in. */
class VerifyOTPFragment : AuthBaseFragment<VerifyOTPViewModel>() {

    private lateinit var binding: FragmentVerifyOtpBinding
    private val verifyOTPViewModel by viewModels<VerifyOTPViewModel>()

    override fun initViewModel() = verifyOTPViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVerifyOtpBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewModel = viewModel
        // Makes the binding's LiveData registrations follow the view's lifecycle and stop when the
        // view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.txtPhone.text = arguments?.getString("ARG_PHONE")
        binding.btnVerify.setOnClickListener {
            activity?.let { Utils.hideKeyboard(it) }
            // A missing ARG_TOKEN is sent as an empty token.
            viewModel.verifyOTP(arguments?.getString("ARG_TOKEN").orEmpty())
        }
    }

    override fun initObservers() {
        super.initObservers()
        viewModel.jwtToken.observe(viewLifecycleOwner) {
            // Skips the empty initial value, so merely observing does not finish the activity.
            if (it.isNotEmpty()) {
                val activity = requireActivity()
                Utils.parseJWTToken(it, activity.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE))
                // MainActivity's receiver rebuilds its menu on this broadcast; finish then closes
                // the auth activity.
                activity.sendBroadcast(Intent("LOGIN_OR_OUT_BROADCAST"))
                activity.finish()
            }
        }
    }
}
