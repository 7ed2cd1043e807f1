// Stand-in for the app's own API server, a sign-in service that can't be had here. It serves the
// three calls of ApiInterface on this machine: an OTP request makes a code and prints it (where an
// email or SMS would bring it), the check accepts only that code for that request's token, and the
// JWTs it signs carry no paid subscription.
package com.weltavex.waupdater.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInApiServer(port: Int) {

    private val random = SecureRandom()
    private val key = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "HmacSHA256")
    /** request token → (code, email or phone number) */
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, body) = when (exchange.requestURI.path) {
            "/otp" -> requestOtp(form)
            "/otp/verify" -> verifyOtp(form, exchange)
            "/token/refresh" -> refresh(exchange.requestHeaders.getFirst("Authorization"))
            else -> 404 to message("Not found")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun requestOtp(form: Map<String, String>): Pair<Int, JSONObject> {
        val value = form["value"].orEmpty()
        val type = form["type"]
        if (value.isEmpty() || type !in listOf("email", "msisdn")) return 400 to message("Enter an email or a phone number")
        if (type == "msisdn" && form["captcha"].isNullOrEmpty()) return 400 to message("The reCAPTCHA check is missing")
        val token = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[token] = code to value
        println("Stand-in API server: the code for $value is $code")
        return 200 to JSONObject().put("token", token)
    }

    private fun verifyOtp(form: Map<String, String>, exchange: HttpExchange): Pair<Int, JSONObject> {
        val (code, user) = codes[form["token"]] ?: return 400 to message("Please request a new code")
        if (form["otp"] != code) return 400 to message("Wrong code")
        codes.remove(form["token"])
        exchange.responseHeaders.add("Authorization", jwt(user))
        return 200 to JSONObject()
    }

    private fun refresh(oldToken: String?): Pair<Int, JSONObject> {
        val parts = oldToken?.split(".")
        if (parts?.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return 401 to message("Please log in again")
        val user = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).getString("sub")
        return 200 to JSONObject().put("token", jwt(user))
    }

    private fun jwt(user: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = encode(JSONObject().put("alg", "HS256").put("typ", "JWT"))
        val payload = encode(JSONObject().put("sub", user).put("jti", UUID.randomUUID().toString())
            .put("iat", now).put("exp", now + 30 * 86400).put("subscriptions", JSONArray()))
        return "$header.$payload.${sign("$header.$payload")}"
    }

    private fun encode(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())

    private fun sign(data: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    private fun message(text: String) = JSONObject().put("message", text)
}
