/*
 * Manages a set of browser tabs, each backed by its own WebView stacked inside one host
 * FrameLayout, where only the selected tab's view is visible. newTab creates and configures a
 * WebView, attaches the Client and Chrome callbacks, and registers the tab. Page events then
 * update each tab's progress, title and blocked count. Every change is pushed out as a JSON
 * snapshot through emit. Navigation goes through load, which applies the current Rules before
 * handing the URL to WebView. Private tabs share a separate profile when multi-profile is
 * supported, and that profile is deleted once the last private tab closes.
 */
package app.veil.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * uiPrompt is the context every JavaScript and permission dialog is built on. chooser receives the
 * file-picker intent plus a callback that passes the chosen URIs, or null, back to the page.
 */
class BrowserEngine(
  private val context: Context,
  private val host: FrameLayout,
  private val uiPrompt: Context,
  private val chooser: (Intent, (Array<Uri>?) -> Unit) -> Unit,
) {
  val tabs = ArrayList<Tab>()
  /**
   * Stays empty until the first select, so active is null until then.
   */
  var activeId = ""
  var rules = Rules()
  var clearOnExit = false
  var textZoom = 100
  /**
   * Called with an event name ("tabs" or "download") and its payload; the default does nothing, so
   * events raised before assignment are dropped.
   */
  var emit: (String, Any) -> Unit = { _, _ -> }
  /**
   * When this is false, private tabs run in the default profile and wipePrivate falls back to
   * clearData, which clears cookies and storage for every tab.
   */
  private val privateOk = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
  private var privateOpen = false
  /**
   * Example: a default agent containing "(Linux; Android 14; Pixel 8)" becomes "(Linux; Android
   * 10; K)", so the real OS version and device model are not sent.
   */
  private val baseUA by lazy {
    WebSettings.getDefaultUserAgent(context)
      .replace(Regex("\\(Linux; Android ([\\d.]+); [^)]*\\)"), "(Linux; Android 10; K)")
  }
  /**
   * Built from baseUA by swapping the platform group for "(X11; Linux x86_64)" and dropping the "
   * Mobile" token, so the two agents differ only in those parts.
   */
  private val desktopUA by lazy {
    baseUA.replace(Regex("\\(Linux; Android [^)]*\\)"), "(X11; Linux x86_64)")
      .replace(" Mobile", "")
  }
  val active get() = tabs.firstOrNull { it.id == activeId }

  /**
   * url prefers pending, so a lazy tab reports its target before anything has loaded. loading is
   * true only for 1..99, so 0 and 100 both read as idle. progress 45 is sent as 0.45.
   */
  fun json(t: Tab) = JSONObject()
    .put("id", t.id)
    .put("url", t.pending ?: t.web.url.orEmpty())
    .put("title", t.title.ifEmpty { t.web.title.orEmpty() })
    .put("loading", t.progress in 1..99)
    .put("progress", t.progress / 100.0)
    .put("canBack", t.web.canGoBack())
    .put("canForward", t.web.canGoForward())
    .put("private", t.isPrivate)
    .put("blocked", t.blocked)
    .put("desktop", t.desktop)

  fun snapshot() = JSONObject()
    .put("tabs", JSONArray(tabs.map { json(it) }))
    .put("active", activeId)

  fun update() { emit("tabs", snapshot()) }

  fun newTab(
    url: String = "", isPrivate: Boolean = false, select: Boolean = true,
    lazy: Boolean = false, transport: WebView.WebViewTransport? = null, message: Message? = null,
  ): Tab {
    // When transport and message are given, url is ignored; the popup's content arrives through
    // the new WebView.
    val t = Tab(isPrivate = isPrivate)
    val wv = WebView(context)
    t.web = wv
    if (isPrivate) {
      privateOpen = true
      // The profile is set before configure, so it is in place before the WebView is used; if
      // setProfile fails, runCatching leaves the tab on the default profile.
      if (privateOk) runCatching { WebViewCompat.setProfile(wv, PRIVATE_PROFILE) }
    }
    wv.setBackgroundColor(Color.WHITE)
    // Starts hidden; select is what makes a tab's view visible.
    wv.visibility = View.GONE
    configure(t)
    host.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    tabs.add(t)
    if (transport != null && message != null) {
      // The transport must carry the new WebView before the message is sent, because sending it
      // tells the opener's WebView where to load the popup.
      transport.webView = wv
      message.sendToTarget()
    } else if (url.isNotEmpty()) {
      // With lazy set, the URL only waits in pending until the tab is first selected.
      if (lazy) t.pending = url else load(t, url)
    }
    // select already calls update, so only the non-selecting branch needs its own update.
    if (select) select(t.id) else update()
    return t
  }

  private fun configure(t: Tab) {
    val wv = t.web
    wv.settings.apply {
      javaScriptEnabled = rules.javascript
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(true)
      // Pages may open windows without a user gesture only when popups are allowed; onCreateWindow
      // applies the same rule.
      javaScriptCanOpenWindowsAutomatically = !rules.blockPopups
      userAgentString = baseUA
      this.textZoom = this@BrowserEngine.textZoom
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      useWideViewPort = true
      loadWithOverviewMode = true
      @Suppress("DEPRECATION") setGeolocationEnabled(false)
    }
    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, rules.thirdPartyCookies)
    // With gpc on, the script is registered for every origin ("*"). When the feature is missing,
    // onPageStarted evaluates the same script instead.
    if (rules.gpc && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      runCatching {
        WebViewCompat.addDocumentStartJavaScript(
          wv, GPC_SCRIPT, setOf("*"))
      }
    }
    wv.webViewClient = Client(t)
    wv.webChromeClient = Chrome(t)
    wv.setDownloadListener { url, ua, cd, mime, _ -> download(url, ua, cd, mime) }
  }

  private fun download(url: String, ua: String, cd: String?, mime: String?) {
    // The name is worked out before runCatching so that the failure event can report it too.
    val name = URLUtil.guessFileName(url, cd, mime)
    runCatching {
      val r = DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
        .addRequestHeader("User-Agent", ua)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
      // The tab's cookies for this URL are copied so the download request is sent with the same
      // session.
      CookieManager.getInstance().getCookie(url)?.let { r.addRequestHeader("Cookie", it) }
      context.getSystemService(DownloadManager::class.java).enqueue(r)
      emit("download", JSONObject().put("name", name).put("state", "start"))
    }.onFailure { emit("download", JSONObject().put("name", name).put("state", "fail")) }
  }

  fun load(t: Tab, url: String) {
    // pending is cleared first, so a later select will not load the same URL again.
    t.pending = null
    val clean = rules.strip(url).let {
      val u = Uri.parse(it)
      if (rules.httpsOnly && u.scheme == "http" && !rules.local(u.host.orEmpty())) it.replaceFirst("http://", "https://") else it
    }
    // The counter restarts so that it covers only requests from the new page.
    t.blocked = 0
    t.web.loadUrl(clean)
  }

  fun go(id: String, url: String) { tabs.firstOrNull { it.id == id }?.let { load(it, url) } }

  /**
   * Unknown ids are ignored. Selecting a lazy tab starts its pending load.
   */
  fun select(id: String) {
    val t = tabs.firstOrNull { it.id == id } ?: return
    activeId = id
    tabs.forEach { it.web.visibility = if (it.id == id) View.VISIBLE else View.GONE }
    t.pending?.let { load(t, it) }
    update()
  }

  fun close(id: String) {
    val i = tabs.indexOfFirst { it.id == id }
    if (i < 0) return
    val t = tabs.removeAt(i)
    host.removeView(t.web)
    t.web.destroy()
    // Example: with tabs [A,B,C], closing C (i=2) selects min(2,1)=1, which is B; closing A
    // selects the tab that moved into slot 0. Closing the last tab opens a blank selected tab, so
    // the list is never left empty.
    if (tabs.isEmpty()) newTab() else if (activeId == id) select(tabs[min(i, tabs.size - 1)].id)
    // Private data is wiped only once no private tab remains, because all private tabs share one
    // profile.
    if (t.isPrivate && tabs.none { it.isPrivate }) { privateOpen = false; wipePrivate() }
    update()
  }

  private fun wipePrivate() {
    if (privateOk) runCatching { ProfileStore.getInstance().deleteProfile(PRIVATE_PROFILE) } else clearData()
  }

  /**
   * Only these three settings are pushed into existing WebViews. The other rules are read fresh on
   * each load or request.
   */
  fun apply(r: Rules) {
    rules = r
    tabs.forEach {
      it.web.settings.javaScriptEnabled = r.javascript
      it.web.settings.javaScriptCanOpenWindowsAutomatically = !r.blockPopups
      CookieManager.getInstance().setAcceptThirdPartyCookies(it.web, r.thirdPartyCookies)
    }
  }

  /**
   * The value is also stored so that tabs created later pick it up in configure.
   */
  fun setZoom(percent: Int) { textZoom = percent; tabs.forEach { it.web.settings.textZoom = percent } }

  fun desktop(id: String, on: Boolean) {
    val t = tabs.firstOrNull { it.id == id } ?: return
    t.desktop = on
    t.web.settings.userAgentString = if (on) desktopUA else baseUA
    t.web.settings.useWideViewPort = true
    // The page is reloaded so that it is fetched again with the new user agent.
    t.web.reload()
    update()
  }

  /**
   * Cookies and web storage are cleared globally. Cache and form data are cleared per WebView, so
   * only open tabs are affected.
   */
  fun clearData() {
    CookieManager.getInstance().removeAllCookies(null)
    WebStorage.getInstance().deleteAllData()
    tabs.forEach { it.web.clearCache(true); it.web.clearFormData() }
  }

  /**
   * "&" must be replaced first; otherwise the "&" inside "&lt;" would be escaped again.
   */
  private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;")

  // --- Клиент WebView: блокировка запросов, https-only, защита главного кадра ---
  private inner class Client(val tab: Tab) : WebViewClient() {
    // Returning true cancels the navigation. Main-frame web URLs that the rules would change are
    // cancelled and re-issued through load. Subframe navigations and unchanged URLs continue as
    // they are.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url
      val scheme = url.scheme ?: return true
      when (scheme) {
        "http", "https", "about", "blob", "data" -> {
          if (request.isForMainFrame) {
            val stripped = rules.strip(url.toString())
            val up = rules.httpsOnly && scheme == "http" && !rules.local(url.host.orEmpty())
            if (stripped != url.toString() || up) { load(tab, url.toString()); return true }
          }
          return false
        }
        else -> { // intent:, tel:, mailto: — только по жесту, ничего не исполняем слепо
          // Other schemes are handed to the system only after a user gesture. A missing handler is
          // ignored, and the WebView itself never navigates to them.
          if (request.hasGesture()) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
          return true
        }
      }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      // Requests without a host are never checked against the block list.
      val host = request.url.host ?: return null
      if (rules.hosts.isNotEmpty() && rules.blocked(host)) {
        // A blocked request gets an empty 204 response instead of going to the network; returning
        // null lets the request proceed normally. The count is kept on the main thread.
        view.post { tab.blocked++ }
        return WebResourceResponse("text/plain", "utf-8", 204, "Blocked", emptyMap(), EMPTY.inputStream())
      }
      return null
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      // Progress starts at 5 so the tab reports loading right away, before the first progress
      // callback arrives.
      tab.progress = 5
      if (rules.gpc && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
        view.evaluateJavascript(GPC_SCRIPT, null)
      update()
    }
    override fun onPageFinished(view: WebView, url: String?) { tab.progress = 100; update() }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Only main-frame failures replace the page; failed subresources are ignored.
      if (!request.isForMainFrame) return
      val nice = when (error.errorCode) {
        ERROR_FAILED_SSL_HANDSHAKE -> "Соединение небезопасно: сертификат сайта не прошёл проверку."
        ERROR_TIMEOUT, ERROR_CONNECT -> "Сайт не отвечает."
        ERROR_HOST_LOOKUP -> "Сайт не найден. Проверьте адрес."
        else -> error.description.toString()
      }
      // The error text is escaped because it can come from the WebView's own error description.
      view.loadDataWithBaseURL(null,
        "<meta name=viewport content='width=device-width'><body style='font:16px sans-serif;margin:12vh 8vw;color:#888;background:#111'>" +
        "<h2 style='color:#ddd'>Страница не открылась</h2><p>${nice.escapeHtml()}</p>", "text/html", "utf-8", null)
    }

    // Никакого обхода ошибок сертификата: запрос всегда отменяется.
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel() }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      // The URL is read before close destroys the WebView, then reopened in a fresh tab. Returning
      // true tells WebView the app handled the lost renderer. A private tab is reopened private.
      val url = tab.web.url; close(tab.id)
      if (!url.isNullOrEmpty()) newTab(url, isPrivate = tab.isPrivate)
      return true
    }
  }

  // --- Клиент страницы: диалоги, разрешения, новые окна ---
  private inner class Chrome(val tab: Tab) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, p: Int) { tab.progress = p; update() }
    override fun onReceivedTitle(view: WebView, title: String?) { tab.title = title.orEmpty(); update() }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUser: Boolean, msg: Message): Boolean {
      // Returning false refuses the window. Without a user gesture, popups are refused whenever
      // blockPopups is on.
      if (rules.blockPopups && !isUser) return false
      // The new tab inherits the opener's private flag, so a popup stays in the same profile.
      newTab(isPrivate = tab.isPrivate, select = true, transport = msg.obj as WebView.WebViewTransport, message = msg)
      return true
    }

    override fun onCloseWindow(window: WebView) {
      // Tabs are matched by WebView identity, not by URL.
      tabs.firstOrNull { it.web === window }?.let { close(it.id) }
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
      // The dialog is titled with the page's host. The cancel listener makes sure the JsResult is
      // still resolved when the dialog is dismissed.
      AlertDialog.Builder(uiPrompt).setTitle(Uri.parse(url.orEmpty()).host ?: "Страница")
        .setMessage(message).setPositiveButton("OK") { _, _ -> result.confirm() }
        .setOnCancelListener { result.cancel() }.show(); return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
      AlertDialog.Builder(uiPrompt).setTitle(Uri.parse(url.orEmpty()).host ?: "Страница")
        .setMessage(message).setPositiveButton("OK") { _, _ -> result.confirm() }
        .setNegativeButton("Отмена") { _, _ -> result.cancel() }
        .setOnCancelListener { result.cancel() }.show(); return true
    }

    override fun onJsPrompt(view: WebView, url: String?, message: String?, def: String?, result: JsPromptResult): Boolean {
      val input = EditText(uiPrompt).apply { setText(def) }
      // An empty input confirms with an empty string, while dismissing the dialog cancels the
      // prompt.
      AlertDialog.Builder(uiPrompt).setTitle(message).setView(input)
        .setPositiveButton("OK") { _, _ -> result.confirm(input.text.toString()) }
        .setNegativeButton("Отмена") { _, _ -> result.cancel() }
        .setOnCancelListener { result.cancel() }.show(); return true
    }

    // Разрешения (камера/микрофон) спрашиваем каждый раз, ничего постоянно.
    override fun onPermissionRequest(request: PermissionRequest) {
      // The resource names are joined with " и " to form the dialog message.
      val kinds = request.resources.joinToString(" и ") {
        when { it.contains("video") -> "камере"; it.contains("audio") -> "микрофону"; else -> "устройству" }
      }
      // Access is granted only for this request; dismissing the dialog denies it.
      AlertDialog.Builder(uiPrompt)
        .setTitle("${request.origin.host} просит доступ").setMessage("К $kinds")
        .setPositiveButton("Разрешить на этот раз") { _, _ -> request.grant(request.resources) }
        .setNegativeButton("Запретить") { _, _ -> request.deny() }
        .setOnCancelListener { request.deny() }.show()
    }
    /**
     * Every geolocation request is refused, and the refusal is not retained.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) { cb.invoke(origin, false, false) }

    override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
      // Returning true means this side will call cb itself, and the chooser's result is forwarded
      // to it as is.
      chooser(params.createIntent()) { cb.onReceiveValue(it) }
      return true
    }
  }
}
