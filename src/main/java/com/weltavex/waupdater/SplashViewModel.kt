/*
 * Starts a token refresh on the view model's coroutine scope and publishes the repository's result
 * through LiveData for an observer to act on.
 */
package com.weltavex.waupdater

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.weltavex.waupdater.fragment.auth.BaseViewModel
import com.weltavex.waupdater.model.RefreshTokenResponseModel
import com.weltavex.waupdater.utils.MyResult
import kotlinx.coroutines.launch

class SplashViewModel:BaseViewModel() {

    val newToken=MutableLiveData<MyResult<RefreshTokenResponseModel>>()

    fun refreshToken(oldToken: String){
        viewModelScope.launch {
            isLoading.postValue(true)
            val result=repository.refreshToken(oldToken)
            // Whatever the repository returns is posted unchanged, so observers must inspect the
            // MyResult themselves.
            newToken.postValue(result)
        }
    }
}
