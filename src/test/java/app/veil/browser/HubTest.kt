/*
 * Jobs 11 and 12: HubClient against the hub stand-in of stubs/, on this machine.
 */
package app.veil.browser

import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class HubTest {
  companion object {
    lateinit var hub: Hub
    /**
     * Port 0 takes any free port, and the invite key is "key-1". Every test in the class shares
     * one hub and its accounts, so each test registers a different login.
     */
    @BeforeClass @JvmStatic fun start() { hub = Hub(0, "key-1") }
    @AfterClass @JvmStatic fun stop() { hub.stop() }
  }

  private fun fails(message: String, block: () -> Unit) {
    // The check passes only when the block throws VaultError with exactly this message. If the
    // block finishes, the AssertionError is not caught and the test fails.
    try { block(); throw AssertionError("no VaultError") } catch (e: VaultError) { assertEquals(message, e.message) }
  }

  @Test fun registerLoginAndErrors() {
    val client = HubClient(hub.url, hub.fingerprint)
    val (token, email) = client.register("Anna", "secret", "key-1", "phone")
    assertTrue(token.isNotEmpty())
    // The account was registered as "Anna" but the email is "anna@localhost", so the login reaches
    // the hub in lower case. Logging in as "anna" works for the same reason.
    assertEquals("anna@localhost", email)
    assertTrue(client.login("anna", "secret", "phone").first.isNotEmpty())
    fails("Неверный логин или пароль") { client.login("anna", "wrong", "phone") }
    fails("Такой логин уже занят") { client.register("anna", "other", "key-1", "phone") }
    fails("Неверный ключ регистрации") { client.register("boris", "secret", "key-2", "phone") }
    // This client never stored a token, so an authorised call gets the re-login message.
    fails("Нужно войти заново") { client.call("GET", "/v1/sync/notes") }
    // One wrong password was already counted above, so four more reach MAX_FAILURES of 5. After
    // that, even the right password is refused.
    repeat(Hub.MAX_FAILURES - 1) { fails("Неверный логин или пароль") { client.login("anna", "wrong", "phone") } }
    fails("Слишком много попыток, подождите несколько минут") { client.login("anna", "secret", "phone") }
  }

  @Test fun syncDataAndLogout() {
    val client = HubClient(hub.url, hub.fingerprint)
    // Sync calls need a bearer token, so the one returned by register is stored on the client.
    client.token = client.register("vera", "secret", "key-1", "laptop").first
    assertEquals(200, client.raw("PUT", "/v1/sync/notes", JSONObject().put("n", 1)).first)
    assertEquals(1, (client.raw("GET", "/v1/sync/notes", null).second as JSONObject).getInt("n"))
    // data returns the body bytes exactly as they were stored by the PUT.
    assertArrayEquals("{\"n\":1}".toByteArray(), client.data("GET", "/v1/sync/notes").second)
    fails("not found") { client.call("GET", "/v1/sync/other") }
    assertEquals(200, client.raw("DELETE", "/v1/sync/notes", null).first)
    assertEquals(404, client.raw("GET", "/v1/sync/notes", null).first)
    assertEquals(400, client.raw("GET", "/v1/auth/login", null).first)
    assertEquals(200, client.raw("POST", "/v1/logout", JSONObject()).first)
    // After logout the same token is no longer accepted and gets 401.
    assertEquals(401, client.raw("GET", "/v1/sync/notes", null).first)
  }

  @Test fun wrongPinFails() {
    // This pin does not match the hub's certificate. login surfaces the handshake exception, call
    // turns it into the no-connection message, and data and raw report status 0.
    val client = HubClient(hub.url, "00".repeat(32))
    assertThrows(SSLHandshakeException::class.java) { client.login("anna", "secret", "phone") }
    fails("Нет связи с сервером") { client.call("GET", "/v1/sync/notes") }
    assertEquals(0, client.data("GET", "/v1/sync/notes").first)
    assertEquals(0, client.raw("GET", "/v1/sync/notes", null).first)
  }
}
