package com.weltavex.waupdater.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

/**
 * The data binding compiler doesn't run in this build, so the app's bindings are written by hand,
 * as it would generate them from their layouts. This part is common to all of them: a binding
 * rebinds when it is invalidated or when a LiveData it registered changes.
 */
abstract class HandWrittenBinding(root: View, localFieldCount: Int) : ViewDataBinding(null, root, localFieldCount) {

    companion object {
        const val BR_VIEW_MODEL = 1
    }

    private var dirty = true

    init {
        setRootTag(root)
    }

    /** Sets the views from the current values. */
    protected abstract fun bind()

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings() = synchronized(this) { dirty }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        synchronized(this) { dirty = true }
        return true
    }

    override fun executeBindings() {
        synchronized(this) { dirty = false }
        bind()
    }
}
