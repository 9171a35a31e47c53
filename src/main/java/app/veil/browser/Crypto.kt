/*
 * Derives keys from a login and password with PBKDF2-HMAC-SHA256, and seals or opens data with
 * AES-GCM. accountKey and authKey both call key, but with different salt prefixes and iteration
 * counts. A blob from seal opens only with the same key and aad.
 */
package app.veil.browser

import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    const val ITERATIONS = 600000

    fun random(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    // PBKDF2-HMAC-SHA256, single 32-byte block.
    fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        val normalizedPassword = Normalizer.normalize(password, Normalizer.Form.NFKC)
        mac.init(SecretKeySpec(normalizedPassword.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The salt followed by the big-endian block index 1 gives U1. One block suffices because
        // HMAC-SHA256 yields exactly the 32 bytes used as the key.
        mac.update(salt); mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val acc = u.copyOf()
        // The loop starts at 1 because U1 is already in acc. Each later U is the HMAC of the
        // previous one, XORed into acc.
        for (i in 1 until iterations) {
            u = mac.doFinal(u)
            for (j in acc.indices) acc[j] = (acc[j].toInt() xor u[j].toInt()).toByte()
        }
        return SecretKeySpec(acc, "AES")
    }

    // Authentication key, derived with its own salt so it differs from the account key.
    fun authKey(login: String, password: String): String {
        val salt = "hub-auth|${login.lowercase()}".toByteArray(Charsets.UTF_8)
        // Returns 64 lowercase hex characters; lowering the login makes case variants derive the
        // same key.
        return hex(key(password, salt, 200000).encoded)
    }

    // Account encryption key (separate from the authentication key).
    fun accountKey(login: String, password: String): SecretKeySpec {
        val salt = "hub-enc|${login.lowercase()}".toByteArray(Charsets.UTF_8)
        return key(password, salt, ITERATIONS)
    }

    fun seal(plain: ByteArray, key: SecretKeySpec, aad: String): String {
        val iv = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray())
        // The result is "v1." plus Base64 of the 12-byte IV, the ciphertext and the 16-byte tag.
        return "v1." + b64(iv + c.doFinal(plain))
    }

    fun open(blob: String, key: SecretKeySpec, aad: String): ByteArray {
        if (!blob.startsWith("v1.")) throw VaultError("Повреждённая запись")
        val raw = unb64(blob.substring(3))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV. doFinal throws when the key, aad or data fail the tag
        // check.
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
        c.updateAAD(aad.toByteArray())
        return c.doFinal(raw, 12, raw.size - 12)
    }
}
