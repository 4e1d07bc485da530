/*
 * Hosts a remote mobile analysis page inside a WebView and connects it to native code in both
 * directions. Construction reads the WebView configuration from Realm, copies one session cookie
 * into the WebView cookie store, sets up settings and clients, then loads the server URL joined
 * with the mobile path. Native code drives the page through methods that post JavaScript calls to
 * the main looper, and the page calls back through the methods exposed under the name "android".
 * After DocumentReady, servers with MOBILE_LANGUAGE_READY wait for LanguageReady before commonInit
 * runs and onWebViewReady fires; other servers get both at once.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorrivan.dorrivan.BuildConfig
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.CriteriaDateSerializer
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.ServerCapability
import com.dorrivan.dorrivan.networking.models.DorrivanLayout
import com.dorrivan.dorrivan.realmmodels.WebViewConfiguration

import java.net.CookieHandler
import java.util.Date

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.JavaNetCookieJar

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.verbose

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from code or inflated from a layout.
 */
class AnalysisWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr), AnkoLogger {

    /**
     * Queried once at construction from the session Realm; if no WebViewConfiguration exists,
     * remoteSingleHtmlUrl is null and configureWebView does nothing.
     */
    private val webViewConfig = RealmHelper.sessionRealm.where(WebViewConfiguration::class.java).findFirst()

    // Server URL joined with the mobile page path, or null if either part is missing
    private val remoteSingleHtmlUrl: String?
        get() {
            val url = UserSettings.serverConfiguration?.url ?: return null
            val mobileUrl = webViewConfig?.mobileUrl ?: return null
            return url + mobileUrl
        }

    /**
     * Receives every page event; nulled on detach, so calls arriving afterwards are dropped.
     */
    var listener: AnalysisWebViewListener? = null
    /**
     * View-local coordinates of the last ACTION_DOWN; null until the first touch, and then
     * ShowContextMenu falls back to the view centre.
     */
    private var lastTouchX: Float? = null
    private var lastTouchY: Float? = null
    private val onTouchListener = View.OnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.x
            lastTouchY = event.y
        }
        // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms and
        // taps normally.
        false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listener = null
    }

    /**
     * Last orientation sent through updateIsPortrait; starts true, and commonInit sends the
     * orientation without updating this field.
     */
    private var isPortrait = true

    init {
        // Runs during construction, so the page starts loading before any listener can be
        // attached.
        configureWebView()
    }

    // ============= Setup

    private fun configureWebView() {
        // Without a URL the view stays unconfigured: no clients, no JavaScript bridge, no page.
        val url = remoteSingleHtmlUrl ?: return
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        // Remote debugging is switched on only in the "daily" flavor.
        if (BuildConfig.FLAVOR == "daily") {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        setOnTouchListener(onTouchListener)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Third-party cookie acceptance is a per-WebView setting available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true)
        }

        // Copy the session cookie into the WebView cookie store
        val httpUrl = url.toHttpUrl()
        val handler = CookieHandler.getDefault()
        val javaCookieJar = JavaNetCookieJar(handler)
        // Cookies the JVM-wide CookieHandler holds for the page URL; only the first is copied,
        // keyed by its domain.
        val cookies = javaCookieJar.loadForRequest(httpUrl)

        cookies.firstOrNull()?.let {
            cookieManager.setCookie(it.domain, it.toString())
        }

        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        // The page is always fetched from the network, never from cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Exposes this view to page scripts as window.android; only the methods annotated with
        // JavascriptInterface can be called.
        addJavascriptInterface(this, "android")

        // Setup javascript
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // The message is only built when verbose logging is enabled.
                verbose {
                    StringBuilder().apply {
                        append(consoleMessage?.message())
                        append(" -- From line ")
                        append(consoleMessage?.lineNumber())
                        append(" of ")
                        append(consoleMessage?.sourceId())
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // The listener is told first, then the default alert handling runs.
                listener?.onWebViewJavaScriptAlertPanel(message)
                return super.onJsAlert(view, url, message, result)
            }
        }

        webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Any request with a URL goes to the listener and returns true, so the WebView
                // itself never navigates away from the loaded page.
                return request?.url?.let {
                    listener?.onOpenUrl(it)
                    true
                } ?: super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // Older-API overload; Uri.parse throws on a null url, and then the default
                // behaviour is used.
                val uri = try {
                    Uri.parse(url)
                } catch (e: NullPointerException) {
                    return super.shouldOverrideUrlLoading(webView, url)
                }
                listener?.onOpenUrl(uri)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                info { "PAGE_FINISHED $url" }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                error?.let {
                    // Each main-frame or subresource load error is recorded as a non-fatal
                    // Crashlytics exception.
                    FirebaseCrashlytics.getInstance().recordException(Throwable(it.description.toString())) }
                error { error.toString() }
            }

            override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError?) {
                error?.let { FirebaseCrashlytics.getInstance().recordException(Throwable(error.toString())) }
                // The default implementation cancels the load, so pages with certificate errors
                // are not shown.
                super.onReceivedSslError(webView, handler, error)
            }

            override fun onReceivedHttpError(webView: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                errorResponse?.let {
                    FirebaseCrashlytics.getInstance().recordException(Throwable(it.reasonPhrase))
                }
                super.onReceivedHttpError(webView, request, errorResponse)
            }
        }

        // Load the mobile application.
        remoteSingleHtmlUrl?.let { loadUrl(it) }
    }

    fun executeLoadCustomFonts() {
        webViewConfig?.fontsConfig?.let {
            // The fonts configuration is inserted raw as a JavaScript expression, so it must be a
            // valid literal such as a JSON object.
            runJavascript("Dorrivan.Mobile.Font.LoadCustomFonts($it);")
        }
    }

    fun executeFetchLanguage() {
        UserSettings.serverConfiguration?.language?.let {
            runJavascript("Dorrivan.Mobile.Translations.FetchLanguage('$it');")
        }
    }

    // ============= JS Calls

    fun executeShowDocument(fileId: String) {
        // The id is placed inside a single-quoted JavaScript string literal as it stands.
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().ShowDocumentID('$fileId');")
    }

    fun executeShowExplain(fileId: String) {
        runJavascript("Dorrivan.Mobile.Explain.ShowID('$fileId');")
    }

    fun executeSimpleAction(objectId: String, actionId: Int) {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().ExecuteSimpleAction('$objectId', $actionId);")
    }

    fun executeApplyCriteria(data: ByteArray) {
        // The bytes are decoded as UTF-8 and inserted unquoted, so they must already form a
        // JavaScript expression such as JSON.
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().ApplyCriteriaResult(${String(data)});")
    }

    fun executeHyperrelate(hyperRelateUrl: String) {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().ShowHyperrelateID('$hyperRelateUrl');")
    }

    fun setOrientation(isPortrait: Boolean) {
        // A Kotlin Boolean renders as true or false, which is a valid JavaScript literal.
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().SetOrientation($isPortrait);")
    }

    fun executeSetLayout(layoutId: String) {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().SetLayoutID('$layoutId');")
    }

    fun executeSetLayoutAutomatic() {
        // Called with no argument so the page chooses the layout itself.
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().SetLayoutID();")
    }

    fun executeSetTab(tabId: String) {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().ChangeTab('$tabId');")
    }

    fun executeSetAnimations() {
        // Inverts the stored flag: if chart animation is disabled, the call is
        // SetAnimationsEnabled(false).
        runJavascript("Dorrivan.Mobile.Config.SetAnimationsEnabled(${!defaultSettingsHelper.isChartAnimationDisabled})")
    }

    fun executeDocumentNextPage() {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().NextPage();")
    }

    fun executeDocumentPrevPage() {
        runJavascript("Dorrivan.Mobile.DocumentViewer.Instance().PreviousPage();")
    }

    private fun setDeviceType() {
        runJavascript(
            "Dorrivan.Mobile.DocumentViewer.Instance().DeviceType =" +
                        " DocumentWorkArea.Enums.DeviceType.${if (resources.getBoolean(R.bool.isTablet)) "Tablet" else "Mobile"}")
    }

    fun updateIsPortrait() {
        // For example, rotating to landscape gives false; this differs from the stored true, so
        // the field is updated and SetOrientation(false) is sent once.
        val newOrientation = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (isPortrait == newOrientation) return
        isPortrait = newOrientation
        setOrientation(newOrientation)
    }

    fun setSessionID(sessionID: String?) {
        // A null session id becomes the literal string 'null' in the page.
        runJavascript("Dorrivan.Mobile.Connection.SessionID = '$sessionID'")
    }

    fun setBaseURL(baseURL: String?) {
        runJavascript("Dorrivan.Mobile.Connection.BaseURL = '$baseURL'")
    }

    private fun runJavascript(jsString: String) {
        // evaluateJavascript must run on the UI thread and bridge methods are called on another
        // thread, so every call is posted; the main looper keeps posted calls in order.
        Handler(Looper.getMainLooper()).post {
            evaluateJavascript(jsString) { result ->
                info { result ?: "null" }
            }
        }
    }

    // ============= JavaScript interface

    @JavascriptInterface
    fun DocumentReady(message: String) {
        info { "DocumentReady: $message" }
        // Posted because the following calls touch the listener and run more JavaScript from the
        // UI thread.
        Handler(Looper.getMainLooper()).post {
            val capabilities = SessionManager.serverInfo?.capabilities
            // With the capability, setup waits for the page to report LanguageReady; without it,
            // setup and the ready signal happen immediately.
            if (capabilities != null && capabilities.contains(ServerCapability.MOBILE_LANGUAGE_READY)) {
                executeFetchLanguage()
            } else {
                commonInit()
                executeFetchLanguage()
                listener?.onWebViewReady()
            }
        }
    }

    @JavascriptInterface
    fun ShowContextMenu(message: String) {
        info { "ShowContextMenu: $message" }
        // A null parse result (e.g. an empty message) skips the menu entirely.
        Gson().fromJson(message, ContextMenuData::class.java)?.let { contextMenuData ->
            val touchX = this.lastTouchX ?: run {
                // Fallback point built from the view's position plus half its size.
                x + width / 2
            }
            val touchY = this.lastTouchY ?: run {
                y + height / 2
            }
            // The coordinates are captured on the bridge thread and handed over with the parsed
            // data.
            Handler(Looper.getMainLooper()).post { listener?.onWebViewShowContextMenu(contextMenuData, touchX, touchY) }
        }
    }

    @JavascriptInterface
    fun DocumentUpdated(message: String) {
        info { "DocumentUpdated: $message" }
        // Registers CriteriaDateSerializer so Date fields in the document JSON are parsed with it.
        GsonBuilder().registerTypeAdapter(Date::class.java, CriteriaDateSerializer())
            .create().fromJson(message, Document::class.java)?.let {
                Handler(Looper.getMainLooper()).post { listener?.onWebViewDocumentUpdated(it) }
            }
    }

    @JavascriptInterface
    fun LayoutUpdated(message: String) {
        info { "LayoutUpdated: $message" }
        Gson().fromJson(message, DorrivanLayout::class.java)?.let {
            Handler(Looper.getMainLooper()).post { listener?.onWebViewLayoutUpdated(it) }
        }
    }

    @JavascriptInterface
    fun RequestOrientation(message: String) {
        info { "RequestOrientation: $message" }
        // Runs on the bridge thread; it only reads the configuration and posts the JavaScript,
        // which runs on the main looper.
        updateIsPortrait()
    }

    @JavascriptInterface
    fun LanguageReady(message: String) {
        // Second half of the language-ready handshake started in DocumentReady.
        Handler(Looper.getMainLooper()).post {
            commonInit()
            listener?.onWebViewReady()
        }
    }

    @JavascriptInterface
    fun ShowPageSelector(current: Int, max: Int) {
        info("ShowPageSelector")
        // Unlike the other callbacks, this one and onSaveDataUri call the listener directly on the
        // bridge thread rather than posting.
        listener?.onPageSelectorUpdated(current, max)
    }

    @JavascriptInterface
    fun SaveDataURI(data: String, fileName: String) {
        listener?.onSaveDataUri(data, fileName)
    }

    // ============= Android methods

    private fun commonInit() {
        // These steps post in order: session id, base URL when an endpoint exists, orientation,
        // device type, fonts, animations; the page receives them in that sequence.
        setSessionID(SessionManager.serverInfo?.sessionId)
        SessionManager.authenticationResult?.endPoint?.let {
            setBaseURL(it)
        }
        val isPortraitOrientation = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        setOrientation(isPortraitOrientation)
        setDeviceType()
        executeLoadCustomFonts()
        executeSetAnimations()
    }


    // ============= Listener

    interface AnalysisWebViewListener {

        /**
         * Fires once setup has been pushed, by either handshake path in DocumentReady or
         * LanguageReady.
         */
        fun onWebViewReady()

        fun onWebViewJavaScriptAlertPanel(message: String?)

        /**
         * x and y are the last touch point, or the view centre if none was recorded.
         */
        fun onWebViewShowContextMenu(menuData: ContextMenuData, x: Float, y: Float)

        fun onWebViewDocumentUpdated(document: Document)

        fun onWebViewLayoutUpdated(layout: DorrivanLayout)

        fun onPageSelectorUpdated(current: Int, max: Int)

        /**
         * Receives every URL the WebView was asked to navigate to, because navigation is always
         * intercepted.
         */
        fun onOpenUrl(url: Uri)

        fun onSaveDataUri(data: String, fileName: String)
    }
}
