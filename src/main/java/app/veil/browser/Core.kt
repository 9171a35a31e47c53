/*
 * Shared helpers: one SecureRandom instance, standard Base64 encoding and decoding, and lowercase
 * two-digit hex encoding of byte arrays.
 */
package app.veil.browser

import java.security.SecureRandom
import java.util.Base64

internal val random = SecureRandom()

internal fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
internal fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
internal fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
