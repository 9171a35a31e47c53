/*
 * Holds one browser tab's mutable state; the id defaults to a fresh random UUID.
 */
package app.veil.browser

import android.webkit.WebView
import java.util.UUID

class Tab(val id: String = UUID.randomUUID().toString(), val isPrivate: Boolean) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var web: WebView
    var title: String = ""
    var progress: Int = 0
    var blocked: Int = 0
    var desktop: Boolean = false
    var pending: String? = null
}
