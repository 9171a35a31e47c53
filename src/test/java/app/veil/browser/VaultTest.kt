/*
 * Jobs 10 and 13: vault crypto, and site icons from the cache, the negative marker and viaHub.
 */
package app.veil.browser

import java.io.File
import java.nio.file.Files
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class VaultTest {
  @Test fun keysMatchPbkdf2AndSealedBlobsOpenOnlyWithTheirKeyAndAad() {
    val jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(PBEKeySpec("pw".toCharArray(), "hub-auth|anna".toByteArray(), 200000, 256)).encoded
    assertEquals(hex(jdk), Crypto.authKey("Anna", "pw"))
    val key = Crypto.accountKey("anna", "pw")
    val blob = Crypto.seal("secret".toByteArray(), key, "notes")
    assertArrayEquals("secret".toByteArray(), Crypto.open(blob, key, "notes"))
    // A wrong key or a different associated-data label makes open throw. A blob whose first three
    // characters are replaced by "v2." fails with VaultError.
    assertThrows(Exception::class.java) { Crypto.open(blob, Crypto.key("other", ByteArray(4), 2), "notes") }
    assertThrows(Exception::class.java) { Crypto.open(blob, key, "bookmarks") }
    assertThrows(VaultError::class.java) { Crypto.open("v2." + blob.substring(3), key, "notes") }
  }

  @Test fun iconsComeFromCacheMarkerOrViaHub() {
    // Icons and markers go to a fresh temporary folder, so nothing cached by another run can
    // answer.
    Favicons.folder = Files.createTempDirectory("icons").toFile()
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 13, 10)
    var asked = 0
    Favicons.viaHub = { asked++; if (it == "a.invalid") png else "<svg/>".toByteArray() }
    // Hosts are lower-cased, so "A.invalid" and "a.invalid" share one fetch and the second is
    // served from the cache. The six bytes encode to the eight base64 characters iVBORw0K.
    assertEquals("data:image/png;base64,iVBORw0K", Favicons.get("A.invalid"))
    assertEquals("data:image/png;base64,iVBORw0K", Favicons.get("a.invalid"))
    // The reply is not taken as an icon, so get returns null and writes a b.invalid.none marker.
    // The second call is answered from that marker, leaving asked at 2.
    assertNull(Favicons.get("b.invalid"))
    assertNull(Favicons.get("b.invalid"))
    assertEquals(2, asked)
    assertEquals(true, File(Favicons.folder, "b.invalid.none").exists())
    // An IP address and a name containing "../" give null without asking the hub, so asked stays
    // 2.
    assertNull(Favicons.get("127.0.0.1"))
    assertNull(Favicons.get("../x.invalid"))
    assertEquals(2, asked)
  }
}
