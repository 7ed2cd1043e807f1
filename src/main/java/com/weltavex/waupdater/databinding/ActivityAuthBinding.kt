/*
 * Hand-written binding for the auth screen with no bound variables: it looks up backButton, binds
 * nothing and accepts no variable.
 */
package com.weltavex.waupdater.databinding

import android.view.View
import android.widget.Button
import com.weltavex.waupdater.R

/** Binding of activity_auth (see HandWrittenBinding). */
class ActivityAuthBinding(root: View) : HandWrittenBinding(root, 0) {

    val backButton: Button = root.findViewById(R.id.backButton)

    override fun bind() {}

    override fun setVariable(variableId: Int, value: Any?) = false
}
