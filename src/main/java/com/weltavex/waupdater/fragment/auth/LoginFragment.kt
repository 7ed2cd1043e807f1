/*
 * Login screen that requests an OTP for either an email address or a phone number, then moves to
 * OTP verification. Before a phone request it runs a reCAPTCHA check. The continue button
 * validates the input and calls getOTPCode on the view model. The view model's showOTPScreen
 * LiveData then carries back a token, and its observer passes that token with
 * phoneNumberWithCodeOrEmail as navigation arguments. That field must therefore be set before each
 * getOTPCode call.
 */
package com.weltavex.waupdater.fragment.auth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.weltavex.waupdater.databinding.FragmentLoginBinding

import com.weltavex.waupdater.R
import com.weltavex.waupdater.utils.Utils
import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class LoginFragment : AuthBaseFragment<LoginViewModel>() {

    private lateinit var binding: FragmentLoginBinding
    /**
     * Returns the delegate-backed instance, so the base class's viewModel and loginViewModel are
     * the same object.
     */
    override fun initViewModel(): LoginViewModel {
        return loginViewModel
    }

    private val loginViewModel by viewModels<LoginViewModel>()
    /**
     * Kept here because the navigation observer reads it after the asynchronous OTP request
     * completes.
     */
    private var phoneNumberWithCodeOrEmail: String = ""
    private val TAG = javaClass.simpleName

    companion object {
        @JvmStatic
        fun newInstance() =
            LoginFragment()
    }

    private fun showCaptcha() {
        SafetyNet.getClient(requireContext())
            .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
            .addOnSuccessListener(requireActivity()) { response ->
                val userResponseToken: String? = response.tokenResult
                Log.d(TAG, "showCaptcha: Token = $userResponseToken")
                // A null or empty token ends the flow with no toast and no loading change.
                userResponseToken?.let { token ->
                    if (token.isNotEmpty()) {
                        // Read from the spinner linked to edtPhoneNumber in onViewCreated, not
                        // from the text field directly.
                        phoneNumberWithCodeOrEmail = binding.countryCodeSpinner.fullNumber
                        viewModel.getOTPCode(
                            phoneNumberWithCodeOrEmail,
                            "msisdn",
                            token
                        )
                    }
                }
            }
            .addOnFailureListener(requireActivity()) { e ->
                Log.d(TAG, "Error: " + e.message)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLoginBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewModel = viewModel
        binding.lifecycleOwner = viewLifecycleOwner

        // Links the phone field to the spinner, so isValidFullNumber and fullNumber reflect what
        // the user typed.
        binding.countryCodeSpinner.registerCarrierNumberEditText(binding.edtPhoneNumber)
    }

    override fun initObservers() {
        super.initObservers()
        loginViewModel.showOTPScreen.observe(viewLifecycleOwner, Observer {
            // The destination check stops a repeated or late emission from navigating twice or
            // from firing while another screen is shown.
            if (!it.isNullOrEmpty() && findNavController().currentDestination?.id == R.id.loginFragment) {
                findNavController().navigate(
                    R.id.action_loginFragment_to_verifyOTPFragment, bundleOf(
                        Pair("ARG_TOKEN", it),
                        Pair("ARG_PHONE", phoneNumberWithCodeOrEmail)
                    )
                )
                // Clearing the token marks it as consumed, so coming back to this screen does not
                // navigate again.
                loginViewModel.showOTPScreen.postValue("")
            }
        })
        binding.btnContinue.setOnClickListener {
            activity?.let { Utils.hideKeyboard(it) }
            // Validation reads the edtEmail widget, but the value sent comes from the
            // phoneNumberOrEmail LiveData; a null value sends an empty string.
            if (loginViewModel.isEmailSelected.value == true) {
                if (Patterns.EMAIL_ADDRESS.matcher(binding.edtEmail.text).matches()) {
                    phoneNumberWithCodeOrEmail = loginViewModel.phoneNumberOrEmail.value ?: ""
                    viewModel.getOTPCode(phoneNumberWithCodeOrEmail, "email", null)
                } else {
                    loginViewModel.toastMessage.postValue("WRONG_EMAIL_PHONE_ERROR")
                }
            } else {
                // A valid phone number leads to the captcha first; getOTPCode is called only from
                // its success listener.
                if (binding.countryCodeSpinner.isValidFullNumber) {

                    showCaptcha()

                } else {
                    loginViewModel.toastMessage.postValue("WRONG_PHONE_ERROR")
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        //+++++++Analytics
        // Logged once per attach, not each time the view is recreated.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            // Both names come from the runtime class, so a subclass would report its own name.
            param(FirebaseAnalytics.Param.SCREEN_NAME, this@LoginFragment.javaClass.simpleName)
            param(FirebaseAnalytics.Param.SCREEN_CLASS, this@LoginFragment.javaClass.name)
        }
    }
}
