/*
 * Checks the rules shared by API clients built through VisualAPI.create, using a MockWebServer:
 * how the base URL is completed, which session headers go out, and how dorrivanError turns
 * failures into text. It also covers RSAEncryptionHelper, DeviceInfo.getDefault and identity
 * provider links. SessionManager and UserSettings hold global state that the client factory reads,
 * so reset clears serverInfo, authenticationResult and serverConfiguration before each test. A
 * request must be made only after the state it should see is set.
 */
package com.dorrivan.dorrivan.networking

import android.os.Build
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.encryption.RSAEncryptionHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.ServerConfiguration
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.models.AuthenticationResult
import com.dorrivan.dorrivan.networking.models.DeviceInfo
import com.dorrivan.dorrivan.networking.models.IdentityProvider
import com.dorrivan.dorrivan.networking.models.IdentityProviderState
import com.dorrivan.dorrivan.networking.models.ServerInfo
import com.google.gson.Gson
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.HostRunner

@RunWith(HostRunner::class)
class NetworkingRulesTest {
    private val web = MockWebServer().apply { start() }
    /**
     * Host and port with no scheme, so the tests can check that a scheme is added.
     */
    private val host = "127.0.0.1:${web.port}"

    @Before
    fun reset() {
        SessionManager.serverInfo = null
        SessionManager.authenticationResult = null
        UserSettings.serverConfiguration = null
    }

    @After
    fun stop() = web.shutdown()

    /** Sends one request through an API client made by APIType.create and returns what arrived. */
    private fun request(baseUrl: String = UserSettings.serverBaseUrl): RecordedRequest {
        // One queued response per request lets blockingGet return; takeRequest then yields what
        // the server received.
        web.enqueue(MockResponse().setBody("x"))
        VisualAPI.create(VisualAPI::class.java, baseUrl).excelExport("o").blockingGet()
        return web.takeRequest()
    }

    @Test
    fun baseUrlGetsSchemeSlashAndTheEndpointOfTheAuthentication() {
        // A base without a scheme still reaches the plain HTTP server, and with or without a
        // trailing slash it gives the same path.
        assertEquals("/base/visual/o/excelexport", request("$host/base").path)
        assertEquals("/base/visual/o/excelexport", request("http://$host/base/").path)

        UserSettings.serverConfiguration = ServerConfiguration("http://$host/base/", "w1")
        // A relative endpoint is appended to the configured base, so "/base/" plus "api/" gives
        // "/base/api/".
        SessionManager.authenticationResult = AuthenticationResult("t", "api/", null)
        assertEquals("/base/api/visual/o/excelexport", request().path)

        // An absolute endpoint replaces the configured base entirely.
        SessionManager.authenticationResult = AuthenticationResult("t", "http://$host/other/", null)
        assertEquals("/other/visual/o/excelexport", request().path)
    }

    @Test
    fun sessionHeadersCarrySessionTokenAndOnlyANonDefaultLanguage() {
        UserSettings.serverConfiguration = ServerConfiguration("http://$host/", "de")
        SessionManager.serverInfo = ServerInfo(null, 1, "1", 1, null, "sid-1")
        SessionManager.authenticationResult = AuthenticationResult("tok", null, null)
        val full = request()
        // The session id must be sent in exactly one header; which header is not checked.
        assertEquals(1, full.headers.count { it.second == "sid-1" })
        assertEquals("Bearer tok", full.getHeader("Authorization"))
        assertEquals("de", full.getHeader("Accept-Language"))

        UserSettings.serverConfiguration = ServerConfiguration("http://$host/", "w1")
        SessionManager.serverInfo = null
        SessionManager.authenticationResult = null
        val bare = request()
        // With no session and language "w1", only the headers OkHttp adds itself remain, so no
        // Authorization or Accept-Language header is sent.
        assertEquals(setOf("host", "connection", "accept-encoding", "user-agent"),
            bare.headers.names().map { it.lowercase() }.toSet())
    }

    @Test
    fun errorTextIsTheJsonMessageOfAnHttpErrorElseTheMessage() {
        // Queues the given response and returns what actions() throws when blocked on.
        fun failure(response: MockResponse): Throwable {
            web.enqueue(response)
            return assertThrows(Throwable::class.java) {
                VisualAPI.create(VisualAPI::class.java, "http://$host/").actions("o", 1).blockingGet()
            }
        }
        // For an HTTP error whose body is JSON, the text is the value of its Message field.
        assertEquals("No such visual", failure(MockResponse().setResponseCode(404).setBody("""{"Message":"No such visual"}""")).dorrivanError)
        val notJson = failure(MockResponse().setResponseCode(500).setBody("<html>down</html>"))
        // A body that is not JSON falls back to the throwable's own message, which for this HTTP
        // error begins "HTTP 500".
        assertEquals(notJson.localizedMessage, notJson.dorrivanError)
        assertTrue(notJson.dorrivanError.startsWith("HTTP 500"))

        assertEquals("offline", IllegalStateException("offline").dorrivanError)
        // A throwable with no message yields its class name.
        assertEquals("java.lang.IllegalStateException", IllegalStateException().dorrivanError)
    }

    @Test
    fun encryptedDataDecryptsWithTheMatchingPrivateKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val public = keys.public as RSAPublicKey
        // The modulus is given as uppercase hex and the exponent as lowercase hex, so both are
        // parsed as base 16 regardless of case.
        val encrypted = RSAEncryptionHelper.encryptData("pässwörd", public.modulus.toString(16).uppercase(), public.publicExponent.toString(16))

        // The result is Base64 on one line; decrypting it with PKCS#1 padding and reading it as
        // UTF-8 must give back the non-ASCII text.
        assertFalse(encrypted.contains('\n'))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        assertEquals("pässwörd", String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), Charsets.UTF_8))
        // A modulus that is not hex surfaces as NumberFormatException.
        assertThrows(NumberFormatException::class.java) { RSAEncryptionHelper.encryptData("x", "not hex", "10001") }
    }

    @Test
    fun defaultDeviceInfoDescribesThisInstallation() {
        // Set before getDefault so the token is picked up.
        defaultSettingsHelper.notificationToken = "push-1"
        val info = DeviceInfo.getDefault()

        assertEquals(1, info.os)
        assertEquals("push-1", info.notificationToken)
        assertEquals(Build.VERSION.RELEASE, info.androidVersion)
        assertEquals(defaultSettingsHelper.deviceId, info.deviceId)
        // The device id comes from the settings and stays the same across calls.
        assertEquals(info.deviceId, DeviceInfo.getDefault().deviceId)
        assertEquals(3, info.capabilities)
    }

    @Test
    fun identityProviderLinkCarriesTheEncodedStateForTheConfiguredServer() {
        val provider = IdentityProvider("corp", "Corporate")
        // With no server configured there is no link.
        assertNull(provider.getIdentityProviderUri())

        UserSettings.serverConfiguration = ServerConfiguration("https://bi.example/app/", "de")
        val uri = provider.getIdentityProviderUri()!!
        // The link is the configured base, then "session/IdentityProviderAuthenticate/", then the
        // provider id, with app=Touch in the query.
        assertEquals("https://bi.example/app/session/IdentityProviderAuthenticate/corp", uri.toString().substringBefore('?'))
        assertEquals("Touch", uri.getQueryParameter("app"))
        // The state parameter is Base64 of the Gson JSON of IdentityProviderState.default; the
        // MIME decoder tolerates line breaks.
        val state = String(Base64.getMimeDecoder().decode(uri.getQueryParameter("state")))
        assertEquals(IdentityProviderState.default, Gson().fromJson(state, IdentityProviderState::class.java))
        // The state carries "w1" although the configured server language is "de".
        assertEquals("w1", IdentityProviderState.default.language)
    }
}
