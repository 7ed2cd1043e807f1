package com.weltavex.waupdater

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import com.auth0.android.jwt.JWT
import com.hbb20.CountryCodePicker
import com.weltavex.waupdater.activity.AuthActivity
import com.weltavex.waupdater.fragment.auth.BaseViewModel
import com.weltavex.waupdater.utils.MyResult
import com.weltavex.waupdater.utils.Status
import com.weltavex.waupdater.utils.Utils
import com.weltavex.waupdater.utils.Utils.getJWTToken
import com.weltavex.waupdater.utils.Utils.getPurchaseStatus
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file where the tests read the stored token and purchase status through
     * Utils.getJWTToken and getPurchaseStatus.
     */
    private val preferences = app.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
    /**
     * Read when the instance is built, before start replaces System.out, so the tee can still
     * reach the console and restoreOutput can put it back.
     */
    private val stdout = System.out
    private val printed = ByteArrayOutputStream()

    @Before
    fun start() {
        // What the stand-in server prints reaches the test as it reaches the person trying the app.
        System.setOut(PrintStream(object : OutputStream() {
            // Each byte goes both to the console and to printed; the PrintStream's autoflush
            // pushes each println through at once.
            override fun write(b: Int) = stdout.write(b).also { printed.write(b) }
        }, true))
        AppRunner.loadDocuments("{}")
        AppRunner.startServer()
    }

    /**
     * Without this, the next test instance would take the tee as its stdout and keep feeding this
     * instance's buffer.
     */
    @After
    fun restoreOutput() = System.setOut(stdout)

    /**
     * Regex.escape makes the dots in an email or any other special character match literally, and
     * last() takes the newest code when a user asked twice; with no match last() throws, so a call
     * also checks that a code was printed.
     */
    private fun codeFor(user: String) =
        Regex("the code for ${Regex.escape(user)} is (\\d+)").findAll(printed.toString()).last().groupValues[1]

    private fun openLogin(main: Activity): AuthActivity {
        // Robolectric only records the intent started by the menu click; building the activity
        // from nextStartedActivity and calling setup() is what brings AuthActivity up.
        shadowOf(main).clickMenuItem(R.id.loginMenu)
        return Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun destination(auth: AuthActivity) = Navigation.findNavController(auth, R.id.authNavHostFragment).currentDestination?.id

    /**
     * The default condition is already true, for taps that must reach no particular screen, such
     * as those that only toast.
     */
    private fun tapContinue(auth: AuthActivity, reaches: () -> Boolean = { true }) {
        auth.findViewById<View>(R.id.btnContinue).performClick()
        AppRunner.idle(reaches)
    }

    private fun requestEmailCode(auth: AuthActivity, email: String) {
        // The email box is checked before the address is typed into edtEmail.
        auth.findViewById<CheckBox>(R.id.chkEmail).performClick()
        auth.findViewById<EditText>(R.id.edtEmail).setText(email)
        tapContinue(auth) { destination(auth) == R.id.verifyOTPFragment }
    }

    private fun verify(auth: AuthActivity, code: String, done: () -> Boolean) {
        auth.findViewById<OtpTextView>(R.id.otpView).setOTP(code)
        auth.findViewById<View>(R.id.btnVerify).performClick()
        AppRunner.idle(done)
    }

    private fun login(main: Activity, email: String) {
        val auth = openLogin(main)
        requestEmailCode(auth, email)
        // AuthActivity finishing is taken as the end of a successful sign-in; the idle after it
        // lets the main screen catch up.
        verify(auth, codeFor(email)) { auth.isFinishing }
        AppRunner.idle()
    }

    @Test
    fun `email login - bad addresses toast, the printed code logs in and the menu offers log out`() {
        val main = AppRunner.launch()
        assertTrue("[Log in]" in AppRunner.visibleTexts(main.window.decorView))
        val auth = openLogin(main)
        auth.findViewById<CheckBox>(R.id.chkEmail).performClick()
        for (bad in listOf("", "user@")) {
            // Reset so the assertion sees the toast of this tap rather than one left from the
            // previous address.
            ShadowToast.reset()
            auth.findViewById<EditText>(R.id.edtEmail).setText(bad)
            tapContinue(auth)
            assertEquals(app.getString(R.string.enter_valid_emails), ShadowToast.getTextOfLatestToast())
        }

        auth.findViewById<EditText>(R.id.edtEmail).setText("user@example.com")
        tapContinue(auth) { destination(auth) == R.id.verifyOTPFragment }
        val code = codeFor("user@example.com")
        verify(auth, if (code == "000000") "111111" else "000000") { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        verify(auth, code) { auth.isFinishing }
        AppRunner.idle()

        // The subject is the email the server put in the token's sub claim; the purchase status
        // stays false because the server's tokens carry an empty subscriptions list.
        assertEquals("user@example.com", JWT(preferences.getJWTToken()).subject)
        assertFalse(preferences.getPurchaseStatus())
        assertTrue("[Log out]" in AppRunner.visibleTexts(main.window.decorView))
    }

    @Test
    fun `phone login - a bad number toasts, a good one passes reCAPTCHA to the verify screen, and back returns`() {
        val auth = openLogin(AppRunner.launch())
        val number = auth.findViewById<EditText>(R.id.edtPhoneNumber)
        number.setText("12")
        tapContinue(auth)
        // Two digits are too few for a valid number, so Continue toasts the phone error instead of
        // moving on.
        assertEquals(app.getString(R.string.error_phone_number), ShadowToast.getTextOfLatestToast())

        auth.findViewById<CountryCodePicker>(R.id.countryCodeSpinner).setCountryForNameCode("US")
        number.setText("6502530000")
        tapContinue(auth) { destination(auth) == R.id.verifyOTPFragment }
        // With the US picker the verify screen shows the country code 1 joined to the number, 1
        // and 6502530000 giving 16502530000.
        assertEquals("16502530000", auth.findViewById<TextView>(R.id.txtPhone).text.toString())
        // Throws unless the server printed a code for that number, which it does only for a phone
        // request that carries a reCAPTCHA token.
        codeFor("16502530000")
        auth.findViewById<View>(R.id.backButton).performClick()
        AppRunner.idle()
        assertEquals(R.id.loginFragment, destination(auth))
    }

    @Test
    fun `log out clears the token and the menu offers log in`() {
        val main = AppRunner.launch()
        login(main, "user@example.com")
        shadowOf(main).clickMenuItem(R.id.loginMenu)
        // While signed in, the same menu item asks for confirmation in a dialog; its positive
        // button logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()

        assertEquals("", preferences.getJWTToken())
        assertEquals(app.getString(R.string.logout_successfully), ShadowToast.getTextOfLatestToast())
        assertTrue("[Log in]" in AppRunner.visibleTexts(main.window.decorView))
    }

    @Test
    fun `a start with a stored token stores the refreshed one`() {
        login(AppRunner.launch(), "user@example.com")
        val token = preferences.getJWTToken()
        AppRunner.launch()
        // Waits for the token to change; the server's refreshed token gets a new random jti, so it
        // differs from the old one even when both are issued in the same second.
        AppRunner.idle { preferences.getJWTToken() != token }
        assertEquals("user@example.com", JWT(preferences.getJWTToken()).subject)
    }

    private fun token(subscriptions: String): String {
        // Builds an unsigned token, header and payload base64url-encoded without padding and an
        // empty signature after the last dot, so only the payload's subscriptions matter.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none"}""", """{"subscriptions":$subscriptions}""")
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
    }

    @Test
    fun `parseJWTToken subscribes only product 11 when paid`() {
        // Product 3 and product 11 both paid gives true, product 11 unpaid gives false, and only
        // product 3 paid gives false.
        assertTrue(Utils.parseJWTToken(token("""[{"product":3,"billing":{"hasPaid":true}},{"product":11,"billing":{"hasPaid":true}}]"""), preferences))
        assertTrue(preferences.getPurchaseStatus())
        assertFalse(Utils.parseJWTToken(token("""[{"product":11,"billing":{"hasPaid":false}}]"""), preferences))
        assertFalse(Utils.parseJWTToken(token("""[{"product":3,"billing":{"hasPaid":true}}]"""), preferences))
        // The status was true after the first call and is false here, so a later parse overwrote
        // the stored value.
        assertFalse(preferences.getPurchaseStatus())
    }

    @Test
    fun `evaluateResult hands on data and the header, toasts a success without data, and an error's message`() {
        with(BaseViewModel()) {
            var received: String? = null
            var header: String? = null
            // A success with data and a header hands the header to the first callback and the data
            // to the second.
            MyResult(Status.SUCCESS, "data", null, "jwt").evaluateResult({ header = it }) { received = it }
            assertEquals("data" to "jwt", received to header)

            // A success without data calls no data callback and sets toastMessage to
            // UNKNOWN_ERROR.
            MyResult<String>(Status.SUCCESS, null, null).evaluateResult { received = it }
            assertEquals("UNKNOWN_ERROR", toastMessage.value)

            isLoading.value = true
            MyResult<String>(Status.ERROR, null, "Wrong code").evaluateResult { received = it }
            // The error's message becomes the toast, isLoading ends false, and received keeps its
            // old value, showing neither of the last two results reached the data callback.
            AppRunner.idle()
            assertEquals("Wrong code" to false, toastMessage.value to isLoading.value)
            assertEquals("data", received)
        }
    }
}
