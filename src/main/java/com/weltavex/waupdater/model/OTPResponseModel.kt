package com.weltavex.waupdater.model

/** The answer to an OTP request: the token that the code is checked against. */
data class OTPResponseModel(val token: String? = null)
