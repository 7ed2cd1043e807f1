/*
 * Sends the entered code with the request's token. Of the two blocks given to evaluateResult, one
 * posts the JWT to jwtToken and the other clears isLoading.
 */
package com.weltavex.waupdater.fragment.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class VerifyOTPViewModel : BaseViewModel() {

    val otp = MutableLiveData("")
    /** The JWT of a successful check. */
    val jwtToken = MutableLiveData("")

    fun verifyOTP(token: String) {
        viewModelScope.launch {
            isLoading.postValue(true)
            repository.verifyOTP(token, otp.value.orEmpty())
                .evaluateResult({ jwtToken.postValue(it) }) { isLoading.postValue(false) }
        }
    }
}
