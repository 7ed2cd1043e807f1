/*
 * Holds the login form's state and requests an OTP. getOTPCode runs in viewModelScope and raises
 * isLoading before asking the repository. The block given to evaluateResult clears isLoading and
 * posts the response's token to showOTPScreen.
 */
package com.weltavex.waupdater.fragment.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {

    /** The request's token; a non-empty value opens the verify screen. */
    val showOTPScreen = MutableLiveData("")
    val isEmailSelected = MutableLiveData(false)
    val phoneNumberOrEmail = MutableLiveData("")

    fun getOTPCode(phoneNumberOrEmail: String, type: String, captchaToken: String?) {
        viewModelScope.launch {
            isLoading.postValue(true)
            repository.getOTPCode(phoneNumberOrEmail, type, captchaToken).evaluateResult {
                isLoading.postValue(false)
                showOTPScreen.postValue(it.token)
            }
        }
    }
}
