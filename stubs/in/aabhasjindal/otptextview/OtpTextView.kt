// Stand-in for the OtpTextView library (not served by any registry): a small working view for a
// numeric one-time code, with the members the app calls.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

interface OTPListener {
    fun onInteractionListener()
    fun onOTPComplete(otp: String?)
}

class OtpTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Fixed at six, and attrs reach only FrameLayout, unlike the library, whose code length can be
     * set from the layout.
     */
    private val length = 6
    private val input = EditText(context)
    var otpListener: OTPListener? = null

    val otp: String
        get() = input.text.toString()

    init {
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.filters = arrayOf(InputFilter.LengthFilter(length))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                otpListener?.onInteractionListener()
                if (otp.length == length) otpListener?.onOTPComplete(otp)
            }
        })
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOTP(otp: CharSequence) {
        input.setText(otp)
    }
}
