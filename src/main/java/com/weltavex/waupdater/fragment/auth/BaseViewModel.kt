/*
 * Holds the state shared by auth screens: the toastMessage and isLoading LiveData that
 * AuthBaseFragment observes, and a repository built over a Retrofit ApiInterface from the
 * application's Retrofit instance. evaluateResult is a member extension, so it can be called only
 * inside this class or its subclasses. It turns a MyResult into callbacks or an error toast.
 */
package com.weltavex.waupdater.fragment.auth

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.weltavex.waupdater.MyApplication
import com.weltavex.waupdater.remote.ApiInterface
import com.weltavex.waupdater.remote.RepositoryIMPL
import com.weltavex.waupdater.utils.MyResult
import com.weltavex.waupdater.utils.Status

open class BaseViewModel : ViewModel() {

    /**
     * Starts empty; observers treat an empty string as no message.
     */
    val toastMessage: MutableLiveData<String> = MutableLiveData("")
    val isLoading = MutableLiveData(false)
    val repository: RepositoryIMPL

    init {
        val apiInterface: ApiInterface = MyApplication.retrofit.create(ApiInterface::class.java)
        repository = RepositoryIMPL(apiInterface)
    }

    /**
     * A SUCCESS with null data shows UNKNOWN_ERROR instead of calling onSuccess.
     */
    fun <T> MyResult<T>.evaluateResult(
        ifHeaderReceived: ((header: String) -> Unit)? = null,
        onSuccess: (data: T) -> Unit
    ) {
        when (this.status) {
            Status.SUCCESS -> {
                Log.i("MyTag", "evaluateResult: onSuccess")
                this.data?.let {
                    onSuccess(it)
                } ?: kotlin.run {
                    this@BaseViewModel.toastMessage.value = "UNKNOWN_ERROR"
                }
                // This runs after the data branch, so the header callback also fires when data was
                // null; it is skipped if no callback was passed.
                this.headerToken?.let { header -> ifHeaderReceived?.let { it(header) } }

            }
            Status.ERROR -> {
                Log.i("MyTag", "evaluateResult: onError")
                // Only the ERROR branch clears isLoading here; on SUCCESS the caller's onSuccess
                // must do it. postValue may be called off the main thread, while the setValue used
                // for null data needs the main thread.
                isLoading.postValue(false)
                toastMessage.postValue(this.message)
            }
        }
    }
}
