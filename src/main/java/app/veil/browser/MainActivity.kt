/*
 * The start: one FrameLayout host holding the engine's tabs. Opens the intent's URL or a blank
 * tab, shows the active tab's title as the window title and downloads as a short message.
 */
package app.veil.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * Only the first tab comes from the launch intent. An ACTION_VIEW intent passes its data string,
 * and any other action opens a tab with an empty URL.
 */
class MainActivity : Activity() {
  lateinit var engine: BrowserEngine
  /**
   * picked holds the callback of the single pending file choice. onActivityResult calls it at most
   * once and then clears it, so a result with no pending choice does nothing.
   */
  private var picked: ((Array<Uri>?) -> Unit)? = null

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    val host = FrameLayout(this)
    setContentView(host)
    Favicons.folder = File(cacheDir, "favicons")
    engine = BrowserEngine(this, host, this) { intent, done ->
      picked = done
      // If starting the chooser throws, picked is cleared and the callback gets null right away,
      // instead of waiting for a result that will never arrive.
      runCatching { startActivityForResult(intent, 1) }.onFailure { picked = null; done(null) }
    }
    engine.emit = { event, data ->
      if (event == "tabs") title = engine.active?.let { engine.json(it).getString("title") }.orEmpty()
      else if (event == "download") (data as JSONObject).let {
        // A state of "start" picks the start message; any other state picks the failure message.
        // The file name from the event data is appended to either.
        val text = if (it.getString("state") == "start") "Загрузка: " else "Не удалось скачать: "
        Toast.makeText(this, text + it.getString("name"), Toast.LENGTH_SHORT).show()
      }
    }
    engine.newTab(if (intent.action == Intent.ACTION_VIEW) intent.dataString.orEmpty() else "")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // requestCode is not checked. RESULT_OK with a data Uri gives a one-element array, and every
    // other case gives null.
    picked?.invoke(if (resultCode == RESULT_OK) data?.data?.let { arrayOf(it) } else null)
    picked = null
  }

  @Deprecated("Back before predictive back")
  override fun onBackPressed() {
    val web = engine.active?.web
    // Back first walks the active tab's history. It falls through to the default behaviour only
    // when there is no active tab or it has no history.
    if (web != null && web.canGoBack()) web.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    // Data is wiped before super.onDestroy, but only when the engine's clearOnExit flag is set.
    if (engine.clearOnExit) engine.clearData()
    super.onDestroy()
  }
}
