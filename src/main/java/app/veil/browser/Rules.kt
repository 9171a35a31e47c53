/*
 * Reads protection settings from a JSON object, using defaults for missing keys, and answers
 * per-host and per-URL checks.
 */
package app.veil.browser

import android.net.Uri
import java.util.Locale
import org.json.JSONObject

/** Правила защиты, заданные JSON-объектом. */
class Rules(d: JSONObject = JSONObject()) {
    val hosts = d.optJSONArray("hosts")?.let { a ->
        (0 until a.length()).map { a.getString(it).lowercase() }.toSet()
    } ?: emptySet()
    val httpsOnly = d.optBoolean("httpsOnly", true)
    val stripParams = d.optJSONArray("stripParams")?.let { a ->
        (0 until a.length()).map { a.getString(it).lowercase() }.toSet()
    } ?: emptySet()

    val thirdPartyCookies = d.optBoolean("thirdPartyCookies", false)
    val javascript = d.optBoolean("javascript", true)
    val gpc = d.optBoolean("gpc", true)
    val blockPopups = d.optBoolean("blockPopups", true)

    fun blocked(host: String): Boolean {
        var h = host.lowercase()
        // Tests the host and each parent domain; for example, a.b.example.com checks itself,
        // b.example.com and example.com, then stops at com, so a single label is never matched.
        while (h.contains('.')) { if (h in hosts) return true; h = h.substringAfter('.') }
        return false
    }

    fun strip(url: String): String {
        if (stripParams.isEmpty()) return url
        val u = Uri.parse(url)
        val names = u.queryParameterNames
        if (names.isEmpty()) return url
        // The URL is rebuilt only when a listed parameter is present; otherwise it is returned
        // unchanged.
        if (names.none { it.lowercase() in stripParams }) return url
        val b = u.buildUpon().clearQuery()
        // Names are compared without case, and each kept name keeps all its values.
        for (n in names) if (n.lowercase() !in stripParams)
            for (v in u.getQueryParameters(n)) b.appendQueryParameter(n, v)
        return b.build().toString()
    }

    /**
     * Host matching uses prefixes only, such as 172.16 to 172.31.
     */
    fun local(host: String): Boolean = host == "localhost" ||
        Regex("^(127\\.|10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.)").containsMatchIn(host) ||
        host.endsWith(".local") || host == "[::1]"
}
