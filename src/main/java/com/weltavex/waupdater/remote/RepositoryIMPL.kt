/*
 * Each request goes through call, which turns a Retrofit response or a thrown exception into a
 * MyResult, so exceptions from a request come back as ERROR results.
 */
package com.weltavex.waupdater.remote

import com.weltavex.waupdater.utils.MyResult
import com.weltavex.waupdater.utils.Status
import org.json.JSONObject
import retrofit2.Response

class RepositoryIMPL(private val apiInterface: ApiInterface) {

    suspend fun getOTPCode(phoneNumberOrEmail: String, type: String, captchaToken: String?) =
        call { apiInterface.getOTPCode(phoneNumberOrEmail, type, captchaToken) }

    suspend fun verifyOTP(token: String, otp: String) = call { apiInterface.verifyOTP(token, otp) }

    suspend fun refreshToken(oldToken: String) = call { apiInterface.refreshToken(oldToken) }

    /** An error status gives the server's message; a failed connection gives the exception's. */
    private suspend fun <T> call(request: suspend () -> Response<T>): MyResult<T> = try {
        val response = request()
        if (response.isSuccessful) {
            MyResult(Status.SUCCESS, response.body(), null, response.headers()["Authorization"])
        } else {
            // Fails over to response.message() when there is no error body, the body is not JSON,
            // or it has no message; a body of {"message":"Invalid code"} gives "Invalid code".
            val message = runCatching { JSONObject(response.errorBody()!!.string()).getString("message") }
            MyResult(Status.ERROR, null, message.getOrDefault(response.message()))
        }
    } catch (e: Exception) {
        MyResult(Status.ERROR, null, e.message ?: e.toString())
    }
}
