/*
 * Hand-written binding for the login form. Two LiveData of the view model are registered as local
 * fields 0 and 1. A change to either, or a new view model, marks the binding dirty, and bind then
 * copies the values into the checkbox, the email field and the visibility of the two inputs.
 * Listeners set in init copy the user's edits back into the same LiveData.
 */
package com.weltavex.waupdater.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.DataBindingUtil
import com.hbb20.CountryCodePicker
import com.weltavex.waupdater.R
import com.weltavex.waupdater.fragment.auth.LoginViewModel

/**
 * Binding of fragment_login (see HandWrittenBinding): chkEmail and edtEmail are bound both ways to
 * isEmailSelected and phoneNumberOrEmail; isEmailSelected shows the email field or the phone fields.
 */
class FragmentLoginBinding(root: View) : HandWrittenBinding(root, 2) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentLoginBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_login, null, false)
    }

    val chkEmail: CheckBox = root.findViewById(R.id.chkEmail)
    val layoutPhone: LinearLayout = root.findViewById(R.id.layoutPhone)
    val countryCodeSpinner: CountryCodePicker = root.findViewById(R.id.countryCodeSpinner)
    val edtPhoneNumber: EditText = root.findViewById(R.id.edtPhoneNumber)
    val edtEmail: EditText = root.findViewById(R.id.edtEmail)
    val btnContinue: Button = root.findViewById(R.id.btnContinue)

    /**
     * A new view model, even null, forces a full rebind; with null, bind unchecks the box and
     * empties the email field.
     */
    var viewModel: LoginViewModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        // Writes only on a real change: bind sets isChecked, which calls this listener again, and
        // the equality check ends that round trip.
        chkEmail.setOnCheckedChangeListener { _, checked ->
            viewModel?.isEmailSelected?.let { if (it.value != checked) it.value = checked }
        }
        edtEmail.doAfterTextChanged { text ->
            viewModel?.phoneNumberOrEmail?.let { if (it.value != text.toString()) it.value = text.toString() }
        }
        invalidateAll()
    }

    override fun bind() {
        updateLiveDataRegistration(0, viewModel?.isEmailSelected)
        updateLiveDataRegistration(1, viewModel?.phoneNumberOrEmail)
        // A null model or value counts as not selected, so false shows layoutPhone and hides
        // edtEmail.
        val emailSelected = viewModel?.isEmailSelected?.value == true
        if (chkEmail.isChecked != emailSelected) chkEmail.isChecked = emailSelected
        edtEmail.visibility = if (emailSelected) View.VISIBLE else View.GONE
        layoutPhone.visibility = if (emailSelected) View.GONE else View.VISIBLE
        val text = viewModel?.phoneNumberOrEmail?.value.orEmpty()
        // Set only when different, so echoing the user's own typing back does not reset the field.
        if (edtEmail.text.toString() != text) edtEmail.setText(text)
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != BR_VIEW_MODEL) return false
        viewModel = value as LoginViewModel?
        return true
    }
}
