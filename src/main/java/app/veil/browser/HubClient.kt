/*
 * Sends JSON and binary requests to a hub server over HttpURLConnection, adding a bearer header
 * whenever token is set. For an https base with a fingerprint, one SSL socket factory is built at
 * construction and shared by call, data and raw. That factory accepts a server only when the
 * SHA-256 of its leaf certificate matches the pin. call turns error statuses into VaultError
 * messages, while data and raw hand the status back to the caller. register and login return token
 * and email but do not store the token here.
 */
package app.veil.browser

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONException
import org.json.JSONObject

/** Клиент хаба: HTTP/JSON + TLS‑pinning по fingerprint. */
class HubClient(private val base: String, private val fingerprint: String = "",
                var token: String = "") {

    /**
     * Null for plain http or an empty fingerprint; connections then keep the platform's default
     * TLS checks.
     */
    private val factory: SSLSocketFactory? = run {
        if (!base.startsWith("https") || fingerprint.isEmpty()) return@run null
        val pin = fingerprint.lowercase()
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<X509Certificate>, t: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkServerTrusted(chain: Array<X509Certificate>, t: String) {
                // Only chain[0], the server's own certificate, is checked: its encoded bytes are
                // hashed, turned to hex and compared with the lowercased pin, and any mismatch
                // fails the handshake.
                val der = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                if (hex(der) != pin) throw CertificateException("pin")
            }
        }
        val ctx = SSLContext.getInstance("TLS"); ctx.init(null, arrayOf<TrustManager>(tm), null)
        ctx.socketFactory
    }

    @Throws(VaultError::class, IOException::class)
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        // When the pinned factory is used, every hostname is accepted, so the pin alone decides
        // whether the server is admitted.
        if (conn is HttpsURLConnection) factory?.let { conn.sslSocketFactory = it
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        conn.requestMethod = method; conn.connectTimeout = 15000; conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // Writing the body opens the connection, so with a body a connection failure surfaces here
        // as IOException rather than the VaultError below.
        if (body != null) { conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code: Int
        try { code = conn.responseCode }
        catch (e: Exception) { throw VaultError("Нет связи с сервером") }
        // errorStream is read for codes of 400 and above; it may be null, which gives empty text.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // An empty or non-JSON body becomes an empty object, so the error lookup below falls back
        // to its default.
        val json = try { JSONObject(text) } catch (e: Throwable) { JSONObject() }
        // The 401 text depends on the path: /v1/auth/login means wrong credentials, other /v1/auth
        // paths mean a rejected or expired code, and anything else asks the user to sign in again.
        if (code == 401) throw VaultError(when {
            path == "/v1/auth/login" -> "Неверный логин или пароль"
            path.startsWith("/v1/auth") -> "Код не подошёл или устарел"
            else -> "Нужно войти заново"
        })
        if (code == 403 && path == "/v1/auth/register") throw VaultError("Неверный ключ регистрации")
        if (code == 409) throw VaultError("Такой логин уже занят")
        if (code == 429) throw VaultError("Слишком много попыток, подождите несколько минут")
        // Any other status outside 2xx, including 3xx, uses the server's error field; for example,
        // a 500 with a plain-text body reports the status number.
        if (code !in 200..299) throw VaultError(json.optString("error", "Сервер ответил $code"))
        return json
    }

    @Throws(VaultError::class, IOException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, JSONException::class)
    fun register(login: String, password: String, invite: String, device: String): Pair<String, String> {
        // The body carries the lowercased login, but Crypto.authKey receives the login exactly as
        // typed.
        val j = call("POST", "/v1/auth/register", JSONObject()
            .put("login", login.lowercase()).put("password", Crypto.authKey(login, password))
            .put("invite", invite).put("device", device))
        // optString yields empty strings when token or email is missing.
        return Pair(j.optString("token"), j.optString("email"))
    }

    @Throws(VaultError::class, IOException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, JSONException::class)
    fun login(login: String, password: String, device: String): Pair<String, String> {
        val j = call("POST", "/v1/auth/login", JSONObject()
            .put("login", login.lowercase()).put("password", Crypto.authKey(login, password))
            .put("device", device))
        return Pair(j.optString("token"), j.optString("email"))
    }

    /** Бинарный запрос: код ответа и тело (0 и пустое тело без связи). */
    fun data(method: String, path: String): Pair<Int, ByteArray> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) factory?.let { conn.sslSocketFactory = it
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        conn.requestMethod = method; conn.connectTimeout = 15000; conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // A failed connection returns code 0 with EMPTY instead of throwing; for any status, the
        // body is returned as is.
        val code = try { conn.responseCode } catch (e: Exception) { return Pair(0, EMPTY) }
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return Pair(code, stream?.use { it.readBytes() } ?: EMPTY)
    }

    /** Сырой вызов sync API и logout с JSON-телом; другие пути отклоняются. */
    @Throws(IOException::class, JSONException::class)
    fun raw(method: String, path: String, body: Any?): Pair<Int, Any> {
        // Other paths get a local 400 without any network request.
        if (!(path.startsWith("/v1/sync/") || path == "/v1/logout"))
            return Pair(400, JSONObject().put("error", "not allowed"))
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) factory?.let { conn.sslSocketFactory = it
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        conn.requestMethod = method; conn.connectTimeout = 15000; conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // JSONObject.NULL is treated as no body at all.
        if (body != null && body != JSONObject.NULL) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = try { conn.responseCode }
        catch (e: Exception) { return Pair(0, JSONObject().put("error", "Нет связи с сервером")) }
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // Only a JSON object parses; an array or other text becomes an empty object, and the code
        // is still returned.
        val parsed: Any = try { JSONObject(text) } catch (e: Throwable) { JSONObject() }
        return Pair(code, parsed)
    }
}
