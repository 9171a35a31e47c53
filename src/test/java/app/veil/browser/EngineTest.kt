/*
 * The engine's jobs, run through MainActivity as the program creates it; page events are driven
 * through the engine's own WebView clients, as Android would call them.
 */
package app.veil.browser

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class EngineTest {
  lateinit var controller: ActivityController<MainActivity>
  lateinit var activity: MainActivity
  lateinit var engine: BrowserEngine

  @Before fun start() {
    // This fixes the WebView default user agent to a mobile string. zoomAndDesktopMode expects
    // "(Linux; Android 10; K)" rather than the "Android 14; Pixel 8" part given here, so the
    // engine must rewrite that part.
    ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/126.0 Mobile Safari/537.36")
    controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))).setup()
    activity = controller.get()
    engine = activity.engine
  }

  /**
   * The getter is re-read on every use, so after a select, close or popup it follows whichever tab
   * is active at that moment.
   */
  private val web: WebView get() = engine.active!!.web
  /**
   * Each read takes a new engine snapshot, so counts and fields reflect the state at the moment of
   * the read.
   */
  private val tabs get() = engine.snapshot().getJSONArray("tabs")
  /**
   * This builds a minimal GET request with a user gesture and no headers; only the URL and the
   * main-frame flag vary between calls.
   */
  private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
  private fun clickLatest(button: Int) {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    // Idling the main looper runs work that the click posted, such as resolving the page's result,
    // before the next assertion.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test fun startOpensTheIntentUrlGoesBackAndClearsOnExit() {
    assertEquals("https://example.org/", shadowOf(web).lastLoadedUrl)
    assertEquals("app.veil.browser:color/background", activity.resources.getResourceName(R.color.background))
    assertEquals("icon_background", activity.resources.getResourceEntryName(R.color.icon_background))
    assertEquals("ic_foreground", activity.resources.getResourceEntryName(R.drawable.ic_foreground))
    assertNotNull(activity.getDrawable(R.mipmap.ic_launcher))
    assertEquals("style", activity.resources.getResourceTypeName(R.style.Theme_Veil))
    // Making the shadow report history lets onBackPressed take the goBack branch instead of
    // finishing the activity.
    shadowOf(web).setCanGoBack(true)
    activity.onBackPressed()
    assertEquals(1, shadowOf(web).goBackInvocations)
    engine.clearOnExit = true
    // The WebView is kept before destroy so its clearCache flag can still be checked afterwards.
    val w = web
    // This second activity gets no intent and therefore no ACTION_VIEW, so its single tab has an
    // empty URL.
    Robolectric.buildActivity(MainActivity::class.java).setup().get().let { assertEquals("", it.engine.snapshot().getJSONArray("tabs").getJSONObject(0).getString("url")) }
    controller.destroy()
    // clearCache on the saved WebView shows that onDestroy ran clearData, because clearOnExit was
    // set just before.
    assertTrue(shadowOf(w).wasClearCacheCalled())
  }

  @Test fun browseReportsTitleProgressAndLoads() {
    // The title travels through the engine's "tabs" event into MainActivity, which sets it as the
    // window title checked below.
    shadowOf(web).webChromeClient.onReceivedTitle(web, "Example")
    shadowOf(web).webChromeClient.onProgressChanged(web, 40)
    val tab = tabs.getJSONObject(0)
    assertEquals("Example", activity.title)
    assertEquals(true, tab.getBoolean("loading"))
    // A progress of 40 out of 100 is stored as the fraction 0.4, and a tab below full progress
    // reports loading as true.
    assertEquals(0.4, tab.getDouble("progress"), 0.0)
    engine.go(engine.activeId, "https://example.net/a")
    assertEquals("https://example.net/a", shadowOf(web).lastLoadedUrl)
  }

  @Test fun tabsCloseToANeighbourLoadLazilyAndTakePopups() {
    val a = engine.active!!
    val b = engine.newTab("https://b.example/")
    // A lazy tab that is not selected is appended at index 2 and shows its URL in the snapshot.
    // Its WebView loads nothing until the tab is selected.
    val c = engine.newTab("https://c.example/", lazy = true, select = false)
    assertNull(shadowOf(c.web).lastLoadedUrl)
    assertEquals("https://c.example/", tabs.getJSONObject(2).getString("url"))
    // An unknown id is ignored. The active tab stays b, the last tab opened with the default
    // selection.
    engine.select("unknown")
    assertEquals(b.id, engine.activeId)
    engine.select(c.id)
    assertEquals("https://c.example/", shadowOf(c.web).lastLoadedUrl)
    // Closing the active tab c moves selection to its neighbour b. Closing a while a is active
    // also lands on b, the only tab left.
    engine.close(c.id)
    assertEquals(b.id, engine.activeId)
    engine.select(a.id); engine.close(a.id)
    assertEquals(b.id, engine.activeId)
    // Closing the only tab leaves one new blank tab, never an empty list.
    engine.close(b.id)
    assertEquals(1, tabs.length())
    assertEquals("", tabs.getJSONObject(0).getString("url"))
    val opener = web
    val chrome = shadowOf(opener).webChromeClient
    fun popup(user: Boolean) = chrome.onCreateWindow(opener, false, user,
      Handler(Looper.getMainLooper()).obtainMessage(0, opener.WebViewTransport()))
    // Without a user gesture the popup is refused and onCreateWindow returns false. With a gesture
    // a second tab opens and becomes active.
    assertFalse(popup(false))
    assertTrue(popup(true))
    assertEquals(2, tabs.length())
    // web is now the popup's WebView, because the popup became active. onCloseWindow on it closes
    // that tab and leaves one.
    chrome.onCloseWindow(web)
    assertEquals(1, tabs.length())
  }

  @Test fun lastPrivateTabClosedWipesData() {
    val plain = web
    val p1 = engine.newTab(isPrivate = true)
    val p2 = engine.newTab(isPrivate = true)
    engine.close(p1.id)
    // Closing one of two private tabs wipes nothing. Only closing the last private tab clears
    // data, which is seen on the plain tab's WebView.
    assertFalse(shadowOf(plain).wasClearCacheCalled())
    engine.close(p2.id)
    assertTrue(shadowOf(plain).wasClearCacheCalled())
  }

  @Test fun rulesBlockUpgradeStripAndReachOpenTabs() {
    // These rules block ads.example and its subdomains, strip utm_source from URLs and turn
    // JavaScript off in the open tab.
    engine.apply(Rules(JSONObject("{\"hosts\": [\"ads.example\"], \"stripParams\": [\"utm_source\"], \"javascript\": false}")))
    assertFalse(web.settings.javaScriptEnabled)
    val client = shadowOf(web).webViewClient
    // x.ads.example matches the listed host as a subdomain and gets an empty 204 response.
    // example.org and the single label "example" match nothing and pass through as null.
    assertEquals(204, client.shouldInterceptRequest(web, request("https://x.ads.example/t.js"))!!.statusCode)
    assertNull(client.shouldInterceptRequest(web, request("https://example.org/app.js")))
    assertNull(client.shouldInterceptRequest(web, request("https://example/app.js")))
    // The blocked counter is read only after posted main-thread work has run.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, tabs.getJSONObject(0).getInt("blocked"))
    engine.go(engine.activeId, "http://example.org/p?utm_source=x&id=2")
    assertEquals("https://example.org/p?id=2", shadowOf(web).lastLoadedUrl)
    // For an http link the client returns true, meaning it took over the navigation, and loads the
    // https form itself.
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.net/")))
    assertEquals("https://example.net/", shadowOf(web).lastLoadedUrl)
    // localhost, a private 192.168 address and a .local name keep plain http and load unchanged.
    for (local in listOf("http://localhost/", "http://192.168.1.2/", "http://printer.local/")) {
      engine.go(engine.activeId, local)
      assertEquals(local, shadowOf(web).lastLoadedUrl)
    }
  }

  @Test fun zoomAndDesktopMode() {
    // The text zoom of 150 applies to the open tab and also to any tab opened later.
    engine.setZoom(150)
    assertEquals(150, web.settings.textZoom)
    assertTrue(web.settings.userAgentString.contains("(Linux; Android 10; K)"))
    // Desktop mode swaps in an X11 platform part, drops "Mobile" from the user agent and reloads
    // the page exactly once.
    engine.desktop(engine.activeId, true)
    assertTrue(web.settings.userAgentString.contains("(X11; Linux x86_64)"))
    assertFalse(web.settings.userAgentString.contains("Mobile"))
    assertEquals(1, shadowOf(web).reloadInvocations)
    assertEquals(150, engine.newTab().web.settings.textZoom)
  }

  @Test fun downloadsCarryCookiesAndReportStartOrFail() {
    CookieManager.getInstance().setCookie("https://example.org/", "s=1")
    // The cookie stored for example.org is sent as a Cookie header on the DownloadManager request.
    // The toast names the file taken from the URL's last segment.
    shadowOf(web).downloadListener.onDownloadStart("https://example.org/f.pdf", "UA", null, "application/pdf", 10)
    val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
    assertEquals(1, manager.requestCount)
    assertTrue(shadowOf(manager.getRequest(0)).requestHeaders.any { it.first == "Cookie" && it.second.contains("s=1") })
    assertEquals("Загрузка: f.pdf", ShadowToast.getTextOfLatestToast())
    // An ftp URL is not enqueued; the failure toast still names g.bin from the URL.
    shadowOf(web).downloadListener.onDownloadStart("ftp://example.org/g.bin", "UA", null, null, 10)
    assertEquals("Не удалось скачать: g.bin", ShadowToast.getTextOfLatestToast())
  }

  @Test fun pageDialogsAndPermissions() {
    val chrome = shadowOf(web).webChromeClient
    var confirmed = false
    // The receiver records whether the alert finished as confirmed.
    val alert = JsResult { confirmed = it.result }
    chrome.onJsAlert(web, "https://example.org/", "hi", alert)
    clickLatest(DialogInterface.BUTTON_POSITIVE)
    assertTrue(confirmed)
    val confirm = JsResult { }
    chrome.onJsConfirm(web, "https://example.org/", "sure?", confirm)
    // Pressing the negative button cancels the confirm rather than confirming it.
    clickLatest(DialogInterface.BUTTON_NEGATIVE)
    assertTrue(shadowOf(confirm).wasCancelled())
    var answer: String? = null
    // The prompt's default "Anna" comes back unchanged, because the dialog's text is never edited
    // before the positive button is pressed.
    chrome.onJsPrompt(web, "https://example.org/", "name?", "Anna", JsPromptResult { answer = (it as JsPromptResult).stringResult })
    clickLatest(DialogInterface.BUTTON_POSITIVE)
    assertEquals("Anna", answer)
    var granted: Array<String>? = null
    val camera = object : PermissionRequest() {
      override fun getOrigin() = Uri.parse("https://example.org/")
      override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
      override fun grant(resources: Array<String>) { granted = resources }
      override fun deny() {}
    }
    chrome.onPermissionRequest(camera)
    clickLatest(DialogInterface.BUTTON_POSITIVE)
    // The positive button grants exactly the resources the page asked for, here video capture.
    assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted!![0])
    var allowed: Boolean? = null
    chrome.onGeolocationPermissionsShowPrompt("https://example.org") { _, allow, _ -> allowed = allow }
    // Geolocation is answered false straight away, with no dialog and no click.
    assertEquals(false, allowed)
    var files: Array<Uri>? = null
    chrome.onShowFileChooser(web, { files = it }, object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("*/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    })
    // The chooser intent goes out through startActivityForResult. The result fed back here reaches
    // the page through onActivityResult and picked.
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
    assertEquals(Uri.parse("content://x/1"), files!![0])
  }

  @Test fun failuresShowEscapedPageCancelSslAndReopenLostRenderer() {
    val client = shadowOf(web).webViewClient
    client.onReceivedError(web, request("https://example.org/"), object : WebResourceError() {
      override fun getErrorCode() = -1
      override fun getDescription() = "<b>bad</b>"
    })
    // The error page escapes "<" as "&lt;", so the description's tags show as text instead of
    // markup.
    assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("&lt;b>bad&lt;/b>"))
    var cancelled = false
    client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } },
      @Suppress("DEPRECATION") SslError(SslError.SSL_UNTRUSTED, android.net.http.SslCertificate("a", "b", "c", "d"), "https://example.org/"))
    // The SSL error is cancelled without asking the user.
    assertTrue(cancelled)
    val old = engine.activeId
    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // A crashed renderer removes its tab and opens a replacement that loads the same URL, so the
    // old id is gone.
    client.onRenderProcessGone(web, gone)
    assertFalse(engine.tabs.any { it.id == old })
    assertEquals("https://example.org/", shadowOf(engine.active!!.web).lastLoadedUrl)
    val private = engine.newTab("https://example.net/", isPrivate = true).web
    shadowOf(private).webViewClient.onRenderProcessGone(private, gone)
    // A private tab's replacement is private too and reloads its own URL.
    assertTrue(engine.active!!.isPrivate)
    assertEquals("https://example.net/", shadowOf(engine.active!!.web).lastLoadedUrl)
  }

  @Test fun gpcScriptFollowsRules() {
    shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/", null)
    // By default the GPC script runs at page start. After rules with gpc set to false, a new tab
    // evaluates no script.
    assertEquals(GPC_SCRIPT, shadowOf(web).lastEvaluatedJavascript)
    engine.apply(Rules(JSONObject("{\"gpc\": false}")))
    val t = engine.newTab("https://example.com/")
    shadowOf(t.web).webViewClient.onPageStarted(t.web, "https://example.com/", null)
    assertNull(shadowOf(t.web).lastEvaluatedJavascript)
  }
}
