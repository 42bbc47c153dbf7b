/*
 * Hosts a bundled web app in a full-screen WebView and connects it to native code for locale
 * changes, external links and a browser-based Google sign-in. Page scripts call an injected
 * JavaScript shell, which posts JSON through the JavaScript interface; the bridge moves each
 * message to the UI thread and dispatches it by action type. Sign-in opens a Custom Tab at an SSO
 * URL that carries a state value, and the custom-scheme callback returns either as a WebView
 * navigation or as a new intent. The callback is checked against the stored state, turned into a
 * JSON result and passed to the page, held back until a page has finished loading if necessary.
 */
package com.fenvinex.studystudios

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var rootContainer: FrameLayout
    private lateinit var appWebView: WebView
    /**
     * Used as the login locale when a start request names none; only ever set to zh, en or ar.
     */
    private var currentLocale: String = "zh"
    /**
     * Empty until a login starts, and while it is empty every non-cancelled callback is rejected
     * as a state mismatch. It is saved and restored so the check still works if the activity is
     * recreated while the Custom Tab is in front.
     */
    private var expectedSsoState: String = ""
    /**
     * Set by the first onPageFinished and never reset, so later page loads do not queue results
     * again.
     */
    private var pageLoaded = false
    /**
     * Holds just one undelivered result: a second callback before the page finishes replaces the
     * first.
     */
    private var pendingAuthJs: String? = null
    /**
     * Keyed by throttle key rather than by action name, so all aliases of one action share a
     * single cooldown window.
     */
    private val lastActionTimestamps = mutableMapOf<String, Long>()

    companion object {
        private const val APP_ENTRY_URL = "file:///android_asset/web/index.html"
        private const val DEFAULT_SSO_BASE_URL = "https://www.sso-portal.example"
        private const val OAUTH_CALLBACK_URI = "fenvinex://auth/callback"
        private const val KEY_EXPECTED_SSO_STATE = "expectedSsoState"
        private val BG_COLOR = Color.parseColor("#0A0A0A")
        private val ACCENT_COLOR = Color.parseColor("#141414")
    }

    /** 防抖：同一 action 在 cooldownMs 内只处理一次 */
    private fun shouldThrottleAction(key: String, cooldownMs: Long = 750): Boolean {
        // A monotonic clock keeps the window correct when the wall clock changes. Example with 750
        // ms: accepted at 10,000, a call at 10,400 is throttled and leaves the stamp unchanged,
        // and a call at 10,800 passes.
        val now = SystemClock.elapsedRealtime()
        val last = lastActionTimestamps[key] ?: 0L
        if (now - last < cooldownMs) return true
        lastActionTimestamps[key] = now
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before the intent is handled below, so a callback that recreates the activity
        // is still checked against the state it was issued with.
        expectedSsoState = savedInstanceState?.getString(KEY_EXPECTED_SSO_STATE).orEmpty()

        rootContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(BG_COLOR)
        }

        appWebView = createAppWebView()
        rootContainer.addView(appWebView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        setContentView(rootContainer)
        setupBackNavigation()
        appWebView.loadUrl(APP_ENTRY_URL)
        // Runs after loadUrl, when no page has finished yet, so a callback carried by the launch
        // intent is queued and delivered in onPageFinished.
        handleAuthIntentIfPresent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_EXPECTED_SSO_STATE, expectedSsoState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the callback intent that just arrived.
        setIntent(intent)
        handleAuthIntentIfPresent(intent)
    }

    @Suppress("SetJavaScriptEnabled")
    private fun createAppWebView(): WebView {
        val webView = WebView(this)
        webView.setBackgroundColor(BG_COLOR)

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // One bridge object is registered under two global names, so either name reaches the same
        // handlers.
        val nativeBridge = AppNativeBridge()
        webView.addJavascriptInterface(nativeBridge, "FenvinexNativeAndroid")
        webView.addJavascriptInterface(nativeBridge, "FenvinexAndroid")

        // 在支持时使用 DOCUMENT_START_SCRIPT 早注入，使 Google 登录回调函数在页面脚本前可用。
        val bootstrapJs = buildNativeShellBootstrapJs()
        // Without document-start support only the onPageStarted injection below runs; the script's
        // ready flag turns repeat runs into no-ops.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, bootstrapJs, setOf("*"))
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs on every page start, which also covers the case where document-start
                // injection is missing.
                view?.evaluateJavascript(bootstrapJs, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageLoaded = true
                // Delivers a sign-in result that arrived before the page could receive it, then
                // clears it so it is sent once.
                pendingAuthJs?.let { view?.evaluateJavascript(it, null) }
                pendingAuthJs = null
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // Callback-scheme links are consumed here, file pages stay in the WebView, and
                // http or https links open outside it in a Custom Tab; any other scheme is left to
                // the WebView.
                return when (uri.scheme) {
                    "fenvinex" -> {
                        handleSsoCallbackUri(uri)
                        true
                    }
                    "file" -> false
                    "https", "http" -> {
                        launchCustomTab(uri)
                        true
                    }
                    else -> false
                }
            }
        }
        webView.webChromeClient = WebChromeClient()
        return webView
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history; with none left the callback disables
                // itself and re-dispatches, so the default back behaviour runs.
                if (appWebView.canGoBack()) {
                    appWebView.goBack()
                    return
                }
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    private fun handleAppShellMessage(rawJson: String) {
        val payload = try {
            JSONObject(rawJson)
        } catch (_: Exception) {
            // Malformed JSON from the page is dropped without a reply.
            return
        }
        handleAppShellPayload(payload)
    }

    private fun handleAppShellPayload(payload: JSONObject) {
        // 兼容多种字段命名
        val actionType = (payload.optString("type", payload.optString("action", ""))).uppercase()
        when (actionType) {
            "LOCALE_CHANGED", "SET_LOCALE" -> {
                val locale = payload.optString("locale", "zh")
                // An unsupported locale is ignored and the previous one kept.
                if (locale in listOf("zh", "en", "ar")) currentLocale = locale
            }
            "OPEN_EXTERNAL_URL", "OPEN_EXTERNAL" -> {
                if (shouldThrottleAction("OPEN_EXTERNAL", 500)) return
                val url = payload.optString("url", "")
                // Only http and https URLs are opened; anything else, including an empty url, is
                // dropped.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    launchCustomTab(Uri.parse(url))
                }
            }
            "START_GOOGLE_LOGIN", "AUTH_GOOGLE_START", "STARTGOOGLELOGIN", "GOOGLE_LOGIN" -> {
                if (shouldThrottleAction("START_GOOGLE_LOGIN")) return
                // A locale key that is present but blank falls back to zh, not to currentLocale.
                val localeArg = payload.optString("locale", currentLocale).ifBlank { "zh" }
                val ssoBaseUrl = payload.optString("ssoBaseUrl", "")
                val incomingState = payload.optString("state", "").trim()
                // A switch-account request is accepted as a boolean switchAccount, the string "1"
                // in switch, or a boolean switch.
                val switchAccount = payload.optBoolean("switchAccount", false) ||
                    payload.optString("switch", "") == "1" ||
                    payload.optBoolean("switch", false)
                // A page-supplied state is used as given; otherwise a random UUID without dashes
                // (32 hex characters) is used. Each start overwrites the stored value, so a
                // callback from an earlier attempt no longer matches.
                expectedSsoState = incomingState.ifEmpty {
                    UUID.randomUUID().toString().replace("-", "")
                }

                // 优先使用前端传入的 authUrl
                val serverAuthUrl = payload.optString("authUrl", "").trim()
                // A page-supplied authUrl is opened unchanged, with no callback or state
                // parameters added by this code.
                val customTabUri = if (serverAuthUrl.startsWith("https://") || serverAuthUrl.startsWith("http://")) {
                    Uri.parse(serverAuthUrl)
                } else {
                    // 前端未传 authUrl 时自行构建
                    buildAppSsoUri(
                        locale = localeArg,
                        ssoBaseUrl = ssoBaseUrl,
                        state = expectedSsoState,
                        switchAccount = switchAccount
                    )
                }
                launchCustomTab(customTabUri)
            }
        }
    }

    private fun normalizeSsoBaseUrl(raw: String?): String {
        val clean = raw?.trim()?.trimEnd('/').orEmpty()
        return if (clean.startsWith("https://") || clean.startsWith("http://")) clean else DEFAULT_SSO_BASE_URL
    }

    private fun buildAppSsoUri(
        locale: String,
        ssoBaseUrl: String,
        state: String,
        switchAccount: Boolean = false
    ): Uri {
        val lang = if (locale in listOf("zh", "en", "ar")) locale else "zh"
        val base = normalizeSsoBaseUrl(ssoBaseUrl)
        // The callback is sent twice, once as plain text and once as unpadded URL-safe Base64.
        val cb = Base64.encodeToString(OAUTH_CALLBACK_URI.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
        val builder = Uri.parse("$base/$lang/app-sso").buildUpon()
            .appendQueryParameter("callback", OAUTH_CALLBACK_URI)
            .appendQueryParameter("cb", cb)
            .appendQueryParameter("state", state)
        if (switchAccount) builder.appendQueryParameter("switch", "1")
        return builder.build()
    }

    private fun launchCustomTab(uri: Uri) {
        try {
            val colorScheme = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ACCENT_COLOR)
                .setNavigationBarColor(BG_COLOR)
                .build()
            val intent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colorScheme)
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build()
            intent.launchUrl(this, uri)
        } catch (_: Exception) {
            // If the Custom Tab cannot be launched, the URI goes to whatever app handles a plain
            // view intent.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun handleAuthIntentIfPresent(intent: Intent?) {
        val incomingUri = intent?.data ?: return
        // Scheme and host are compared case-insensitively; the path is not checked.
        if (incomingUri.scheme?.lowercase() != "fenvinex") return
        if (incomingUri.host?.lowercase() != "auth") return
        handleSsoCallbackUri(incomingUri)
    }

    /** 由 shouldOverrideUrlLoading 与 handleAuthIntentIfPresent 调用 */
    internal fun handleSsoCallbackUri(uri: Uri) {
        // Every callback, whether it came as a navigation or as an intent, is checked against the
        // same stored state.
        val payload = resolveSsoCallbackPayload(uri, expectedSsoState)
        deliverGoogleAuthToApp(payload)
    }

    private fun resolveSsoCallbackPayload(uri: Uri, expectedState: String): JSONObject {
        val params = extractUriParams(uri)
        val cancelled = params["cancelled"] == "1" || params["cancelled"] == "true"
        // Cancellation is checked before the state, so a cancel reaches the page even when no
        // login was started.
        if (cancelled) return JSONObject().put("ok", false).put("cancelled", true).put("provider", "google")

        val incomingState = params["state"].orEmpty()
        // Because && binds tighter than ||, this rejects when no state is stored, or when a
        // callback state is present and differs. A missing callback state passes here and is
        // checked in the branches below.
        if (expectedState.isEmpty() || incomingState.isNotEmpty() && incomingState != expectedState) {
            return JSONObject().put("ok", false).put("provider", "google").put("message", "SSO state mismatch")
        }

        // The first key present wins, so a blank session value hides a non-empty code and ends in
        // the missing-code error.
        val ssoCode = (params["session"] ?: params["ssoCode"] ?: params["code"]).orEmpty().trim()
        if (ssoCode.isEmpty()) {
            return JSONObject()
                .put("ok", false)
                .put("provider", "google")
                .put("message", params["error_description"] ?: params["error"] ?: "Missing ssoCode in callback")
        }

        // For a decodable payload, the state may come from the query or from inside the payload;
        // the two checks below require at least one of them and reject a differing payload state.
        val decodedPayload = decodeBase64UrlJson(ssoCode)
        if (decodedPayload != null) {
            val decodedState = decodedPayload.optString("state", "")
            if (expectedState.isNotEmpty() && decodedState.isNotEmpty() && decodedState != expectedState) {
                return JSONObject().put("ok", false).put("provider", "google").put("message", "SSO payload state mismatch")
            }
            if (expectedState.isNotEmpty() && incomingState.isEmpty() && decodedState.isEmpty()) {
                return JSONObject().put("ok", false).put("provider", "google").put("message", "Missing SSO state")
            }

            val sessionObj = decodedPayload.optJSONObject("session")
            // Session form: the token sits in a nested session object, and a top-level
            // needsPassword overrides the one inside session.
            if (sessionObj != null && sessionObj.optString("token", "").isNotEmpty()) {
                return JSONObject()
                    .put("ok", true)
                    .put("provider", "google")
                    .put("ssoCode", ssoCode)
                    .put("state", incomingState)
                    .put("session", sessionObj)
                    .put("data", sessionObj)
                    .put("token", sessionObj.optString("token", ""))
                    .put("user", sessionObj.optJSONObject("user"))
                    .put("needsPassword", decodedPayload.optBoolean("needsPassword", sessionObj.optBoolean("needsPassword", false)))
            }

            // Flat form: the token sits at the top level and the whole payload becomes the
            // session.
            val directToken = decodedPayload.optString("token", "")
            if (directToken.isNotEmpty()) {
                return JSONObject()
                    .put("ok", true)
                    .put("provider", "google")
                    .put("ssoCode", ssoCode)
                    .put("state", incomingState)
                    .put("session", decodedPayload)
                    .put("data", decodedPayload)
                    .put("token", directToken)
                    .put("user", decodedPayload.optJSONObject("user"))
                    .put("needsPassword", decodedPayload.optBoolean("needsPassword", false))
            }
        }

        // When the code is not a decodable payload with a token, a value with exactly two dots
        // (three segments, shaped like a JWT) is passed on as the token itself. Example: "a.b.c"
        // has two dots. This path needs the state in the query string.
        val dotCount = ssoCode.count { it == '.' }
        if (dotCount == 2) {
            if (expectedState.isNotEmpty() && incomingState.isEmpty()) {
                return JSONObject().put("ok", false).put("provider", "google").put("message", "Missing SSO state")
            }
            return JSONObject()
                .put("ok", true)
                .put("provider", "google")
                .put("ssoCode", ssoCode)
                .put("state", incomingState)
                .put("token", ssoCode)
        }

        return JSONObject().put("ok", false).put("provider", "google").put("message", "Malformed ssoCode payload")
    }

    private fun decodeBase64UrlJson(raw: String): JSONObject? {
        // URL-decodes once more; if that fails the raw text is used.
        val value = try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { raw }
        // A value that already looks like a JSON object is parsed directly instead of being
        // Base64-decoded.
        if (value.startsWith("{")) {
            return try { JSONObject(value) } catch (_: Exception) { null }
        }

        return try {
            val normalized = value.replace('-', '+').replace('_', '/')
            // Restores the padding stripped by URL-safe encoders. Example: length 10 gives 10 % 4
            // = 2, so 2 '=' are added; length 8 gives (4 - 0) % 4 = 0.
            val padCount = (4 - (normalized.length % 4)) % 4
            val padded = normalized + "=".repeat(padCount)
            val decoded = Base64.decode(padded, Base64.DEFAULT)
            JSONObject(String(decoded, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun extractUriParams(uri: Uri): Map<String, String> {
        val out = mutableMapOf<String, String>()
        uri.queryParameterNames.forEach { name ->
            val value = uri.getQueryParameter(name)
            if (value != null) out[name] = value
        }

        val fragment = uri.fragment
        if (!fragment.isNullOrBlank()) {
            // The fragment is read as a query string on a placeholder URI; fragment values replace
            // query values with the same name.
            val fragmentUri = Uri.parse("fenvinex://fragment?$fragment")
            fragmentUri.queryParameterNames.forEach { name ->
                val value = fragmentUri.getQueryParameter(name)
                if (value != null) out[name] = value
            }
        }
        return out
    }

    private fun deliverGoogleAuthToApp(payload: JSONObject) {
        val payloadJson = payload.toString()
        // The JSON text is inserted as a JavaScript object literal. If the page has no receiver
        // function, the result is dropped.
        val jsCall = """
            (function() {
              const payload = $payloadJson;
              if (typeof window.__fenvinexReceiveGoogleAuth === 'function') {
                window.__fenvinexReceiveGoogleAuth(payload);
              }
            })();
        """.trimIndent()
        // Before the first page finish, the call is stored for onPageFinished instead of being
        // run.
        if (!pageLoaded) {
            pendingAuthJs = jsCall
            return
        }
        appWebView.evaluateJavascript(jsCall, null)
    }

    /**
     * The returned script defines the page-side shell. It resolves every pending startGoogleLogin
     * promise with the next result, then calls any receiver that was defined earlier and fires a
     * fenvinex:google-auth event. Each promise stays pending until a result is delivered, and the
     * ready flag prevents the shell from being installed twice.
     */
    private fun buildNativeShellBootstrapJs(): String {
        return """
(function () {
  if (window.__fenvinexNativeShell && window.__fenvinexNativeShell.__androidReady) return;
  let pendingGoogleResolvers = [];

  function sendAndroid(payload) {
    try {
      if (window.FenvinexNativeAndroid && typeof window.FenvinexNativeAndroid.postMessage === 'function') {
        window.FenvinexNativeAndroid.postMessage(JSON.stringify(payload || {}));
      }
    } catch (_) {}
  }

  const prevReceive = window.__fenvinexReceiveGoogleAuth;
  window.__fenvinexReceiveGoogleAuth = function (payload) {
    while (pendingGoogleResolvers.length > 0) {
      const resolve = pendingGoogleResolvers.shift();
      try { resolve(payload); } catch (_) {}
    }
    if (typeof prevReceive === 'function') {
      try { prevReceive(payload); } catch (_) {}
    }
    try {
      window.dispatchEvent(new CustomEvent('fenvinex:google-auth', { detail: payload }));
    } catch (_) {}
  };

  window.__fenvinexNativeShell = {
    __androidReady: true,
    isNative: true,
    platform: 'android',
    postMessage(msg) {
      const obj = typeof msg === 'string' ? JSON.parse(msg) : msg;
      sendAndroid(obj);
    },
    startGoogleLogin(options) {
      sendAndroid(Object.assign({ type: 'START_GOOGLE_LOGIN' }, (options && typeof options === 'object') ? options : {}));
      return new Promise((resolve) => { pendingGoogleResolvers.push(resolve); });
    },
    setLocale(locale) {
      sendAndroid({ type: 'SET_LOCALE', locale: String(locale || 'zh') });
    },
    openExternal(url) {
      sendAndroid({ type: 'OPEN_EXTERNAL_URL', url: String(url || '') });
    },
    openExternalUrl(url) {
      sendAndroid({ type: 'OPEN_EXTERNAL_URL', url: String(url || '') });
    }
  };
})();
""".trimIndent()
    }

    /**
     * Interface methods are called on a WebView background thread, so each one hands its work to
     * the UI thread. startGoogleLogin without arguments uses the current locale and a fresh random
     * state.
     */
    private inner class AppNativeBridge {
        @Suppress("unused")
        @JavascriptInterface
        fun postMessage(rawJson: String) {
            runOnUiThread { handleAppShellMessage(rawJson) }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun startGoogleLogin() {
            runOnUiThread {
                handleAppShellPayload(JSONObject().put("type", "START_GOOGLE_LOGIN"))
            }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun openExternalUrl(url: String) {
            runOnUiThread {
                handleAppShellPayload(JSONObject().put("type", "OPEN_EXTERNAL_URL").put("url", url))
            }
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        appWebView.destroy()
        super.onDestroy()
    }
}
