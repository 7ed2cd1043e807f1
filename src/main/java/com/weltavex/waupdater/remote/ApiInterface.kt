package com.weltavex.waupdater.remote

import com.weltavex.waupdater.model.OTPResponseModel
import com.weltavex.waupdater.model.RefreshTokenResponseModel
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiInterface {

    /** [type] is "email" or "msisdn"; a phone number needs the reCAPTCHA token. */
    @FormUrlEncoded
    @POST("otp")
    suspend fun getOTPCode(
        @Field("value") phoneNumberOrEmail: String,
        @Field("type") type: String,
        @Field("captcha") captchaToken: String?
    ): Response<OTPResponseModel>

    /** The JWT comes back in the Authorization header. */
    @FormUrlEncoded
    @POST("otp/verify")
    suspend fun verifyOTP(@Field("token") token: String, @Field("otp") otp: String): Response<Unit>

    @POST("token/refresh")
    suspend fun refreshToken(@Header("Authorization") oldToken: String): Response<RefreshTokenResponseModel>
}
