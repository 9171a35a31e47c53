/*
 * The start command: launches MainActivity under Robolectric on -Durl=... (none: a blank tab)
 * and prints the engine's snapshot.
 */
package app.veil.browser

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun start() {
    val url = System.getProperty("url").orEmpty()
    val intent = if (url.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    println(activity.engine.snapshot().toString(2))
  }
}
