// Stand-in for SafetyNet's reCAPTCHA check, which runs in Google Play services on a device: the
// check passes at once with a new token, as after a solved challenge.
package com.google.android.gms.safetynet

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object SafetyNet {
    @JvmStatic
    fun getClient(context: Context) = SafetyNetClient()
}

class SafetyNetClient {
    fun verifyWithRecaptcha(siteKey: String): Task<SafetyNetApi.RecaptchaTokenResponse> =
        Tasks.forResult(SafetyNetApi.RecaptchaTokenResponse(UUID.randomUUID().toString()))
}

interface SafetyNetApi {
    class RecaptchaTokenResponse(val tokenResult: String?)
}
