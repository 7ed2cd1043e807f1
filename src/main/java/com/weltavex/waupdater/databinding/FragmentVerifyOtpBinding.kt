/*
 * Hand-written binding for the OTP screen, with one LiveData, otp, at local field 0. The listener
 * given to setOTPListeners writes getOtp's reading of the view into otp. A change to otp or to the
 * view model marks the binding dirty, and bind passes the current code to otpDataBinding, or an
 * empty one when the model or value is null.
 */
package com.weltavex.waupdater.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.InverseBindingListener
import com.weltavex.waupdater.R
import com.weltavex.waupdater.fragment.auth.VerifyOTPViewModel
import com.weltavex.waupdater.utils.getOtp
import com.weltavex.waupdater.utils.otpDataBinding
import com.weltavex.waupdater.utils.setOTPListeners
import `in`.aabhasjindal.otptextview.OtpTextView

/** Binding of fragment_verify_otp (see HandWrittenBinding): otpView's otpDataBinding is bound both ways to otp. */
class FragmentVerifyOtpBinding(root: View) : HandWrittenBinding(root, 1) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentVerifyOtpBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_verify_otp, null, false)
    }

    val txtPhone: TextView = root.findViewById(R.id.txtPhone)
    val otpView: OtpTextView = root.findViewById(R.id.otpView)
    val btnVerify: Button = root.findViewById(R.id.btnVerify)

    var viewModel: VerifyOTPViewModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        // With no view model set yet, the entered code is dropped.
        setOTPListeners(otpView, InverseBindingListener { viewModel?.otp?.value = getOtp(otpView) })
        invalidateAll()
    }

    override fun bind() {
        updateLiveDataRegistration(0, viewModel?.otp)
        otpDataBinding(otpView, viewModel?.otp?.value.orEmpty())
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != BR_VIEW_MODEL) return false
        // Any other variable id is refused; a value of another type throws ClassCastException.
        viewModel = value as VerifyOTPViewModel?
        return true
    }
}
