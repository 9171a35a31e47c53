/*
 * The engine's jobs, run through MainActivity as the program creates it; page events are driven
 * through the engine's own WebView clients, as Android would call them.
 */
package app.veil.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class EngineTest {
  lateinit var activity: MainActivity
  lateinit var engine: BrowserEngine

  @Before fun start() {
    ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/126.0 Mobile Safari/537.36")
    activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))).setup().get()
    engine = activity.engine
  }

  private val web: WebView get() = engine.active!!.web

  @Test fun gpcScriptFollowsRules() {
    shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/", null)
    assertEquals(GPC_SCRIPT, shadowOf(web).lastEvaluatedJavascript)
    engine.apply(Rules(JSONObject("{\"gpc\": false}")))
    val t = engine.newTab("https://example.com/")
    shadowOf(t.web).webViewClient.onPageStarted(t.web, "https://example.com/", null)
    assertNull(shadowOf(t.web).lastEvaluatedJavascript)
  }
}
