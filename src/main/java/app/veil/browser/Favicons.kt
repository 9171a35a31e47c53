/*
 * Turns a hostname into a data URL for its icon, using a disk cache in folder and fetching over
 * HTTPS when needed. get checks the cached file first, then a 7-day negative marker. It then tries
 * /favicon.ico, the home page's link icon tags and finally the viaHub callback, accepting bytes
 * only when mime recognizes them. fetch caps every download and turns all errors into null.
 */
package app.veil.browser

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Site icons for bookmark tiles. Fetches a small favicon over HTTPS and caches it on disk.
 */
object Favicons {
    /**
     * Must be assigned before get is first called.
     */
    lateinit var folder: File

    /** Optional fallback fetcher: given a host, returns icon bytes or null. */
    var viaHub: ((String) -> ByteArray?)? = null

    // Image type by magic bytes; anything else (e.g. SVG) is rejected.
    private fun mime(d: ByteArray): String? = when {
        d.size > 4 && d[0] == 0x89.toByte() && d[1] == 0x50.toByte() -> "image/png"
        d.size > 4 && d[0] == 0.toByte() && d[1] == 0.toByte() && d[2] == 1.toByte() && d[3] == 0.toByte() -> "image/x-icon"
        d.size > 2 && d[0] == 0xFF.toByte() && d[1] == 0xD8.toByte() -> "image/jpeg"
        d.size > 3 && d[0] == 'G'.code.toByte() && d[1] == 'I'.code.toByte() && d[2] == 'F'.code.toByte() -> "image/gif"
        d.size > 12 && String(d, 0, 4) == "RIFF" && String(d, 8, 4) == "WEBP" -> "image/webp"
        else -> null
    }

    /**
     * Returns null for non-HTTPS URLs, non-200 responses, empty bodies, bodies over limit and any
     * thrown error.
     */
    private fun fetch(url: String, limit: Int): ByteArray? = try {
        if (url.startsWith("https://")) {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            if (c.responseCode == 200) {
                val out = ByteArrayOutputStream()
                var over = false
                // Limit during reading: Content-Length can be missing or spoofed.
                c.inputStream.use { ins ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = ins.read(buf); if (n < 0) break
                        out.write(buf, 0, n)
                        // With limit 200_000, a 200_001-byte body stops the loop and yields null.
                        if (out.size() > limit) { over = true; break }
                    }
                }
                if (over) null else out.toByteArray().takeIf { it.isNotEmpty() }
            } else null
        } else null
    } catch (_: Throwable) { null }

    private fun dataUrl(d: ByteArray): String =
        "data:" + mime(d) + ";base64," + Base64.encodeToString(d, Base64.NO_WRAP)

    /**
     * Data URL of the site's icon, or null. An empty .none file marks a host for which no icon was found.
     */
    fun get(raw: String): String? {
        val host = raw.lowercase()
        // Only letters, digits, hyphens and dots pass, with at least one dot and a final label of
        // two or more letters. This keeps the cache file names inside folder, and IP addresses and
        // localhost return null.
        if (!host.matches(Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$"))) return null
        folder.mkdirs()
        val file = File(folder, "$host.icon")
        val none = File(folder, "$host.none")
        if (file.exists()) {
            val cached = file.readBytes()
            // A cached file whose magic bytes are not recognized falls through to a new fetch.
            if (mime(cached) != null) return dataUrl(cached)
        }
        // Negative cache TTL 7 days.
        if (none.exists() && System.currentTimeMillis() - none.lastModified() < 7L * 24 * 60 * 60_000) return null
        // The 7-day window above is 604,800,000 ms from the marker's last write. Each candidate is
        // dropped unless mime recognizes it, so a non-image favicon.ico leads on to the HTML
        // search.
        val data: ByteArray? = fetch("https://$host/favicon.ico", 200_000)
            ?.takeIf { mime(it) != null }
            ?: run {
            // No /favicon.ico: read the page's <link rel="icon" href="...">.
            // Page download capped at 400 KB; only the first 120 000 bytes are searched.
            val html = fetch("https://$host/", 400_000)?.let { String(it, 0, minOf(it.size, 120_000)) }
            html?.let {
                var found: ByteArray? = null
                // Matches link tags whose rel contains "icon", such as "shortcut icon" or
                // "apple-touch-icon", in document order. The first tag that yields a recognized
                // image wins.
                for (tag in Regex("<link[^>]+rel=[\"'][^\"']*icon[^\"']*[\"'][^>]*>", RegexOption.IGNORE_CASE).findAll(it)) {
                    val href = Regex("href=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                        .find(tag.value)?.groupValues?.get(1) ?: continue
                    // Resolve relative href against the page.
                    val abs = runCatching { URL(URL("https://$host/"), href).toString() }.getOrNull() ?: continue
                    val d = fetch(abs, 200_000)?.takeIf { m -> mime(m) != null }
                    if (d != null) { found = d; break }
                }
                found
            }
        } ?: run {
            // Neither the site nor its HTML provided an icon: try the fallback fetcher.
            runCatching { viaHub?.invoke(host) }.getOrNull()?.takeIf { mime(it) != null }
        }
        // A hit is written to the .icon file. The .none marker is left in place, because the
        // positive cache is checked first.
        if (data != null) {
            file.writeBytes(data)
            return dataUrl(data)
        }
        // Rewriting the marker resets its modification time, which restarts the 7-day wait.
        none.writeBytes(EMPTY)
        return null
    }
}
