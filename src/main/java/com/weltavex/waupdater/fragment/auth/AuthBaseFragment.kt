/*
 * Base for auth screens: it ties a view model's toastMessage and isLoading LiveData to a toast and
 * a modal progress dialog. Subclasses supply the view model through initViewModel. Observers are
 * attached in onViewCreated against the view lifecycle, so a subclass that overrides initObservers
 * must call super.
 */
package com.weltavex.waupdater.fragment.auth

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.weltavex.waupdater.R
import com.weltavex.waupdater.utils.Utils

abstract class AuthBaseFragment <T : BaseViewModel> : Fragment() {

    private var progressDialog: AlertDialog? = null
    /**
     * Lazy so that initViewModel runs on first read, after subclass property delegates exist, and
     * not while the base constructor runs.
     */
    val viewModel: T by lazy { initViewModel() }
    abstract fun initViewModel(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context?.let {
            // The dialog is built only when a context is present; otherwise it stays null and
            // loading changes are ignored.
            progressDialog =
                AlertDialog.Builder(it, R.style.CustomAlertDialog).setView(R.layout.layout_progress_dialog)
                    .create()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObservers()
    }

    open fun initObservers() {
        viewModel.toastMessage.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                context?.let { it1 -> Utils.showToast(it1, it) }
                // Resetting to an empty string marks the message as consumed, so a re-delivery to
                // a new view shows nothing; the isNotEmpty check skips that blank value.
                viewModel.toastMessage.postValue("")
            }
        })
        viewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) progressDialog?.show() else progressDialog?.dismiss()
        })
    }
}
