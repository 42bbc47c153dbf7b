/*
 * Robolectric tests drive MainActivity through its WebView, covering launch, back handling,
 * JavaScript bridge calls, external links, starting sign-in and the sign-in callback deep link.
 * The helpers find the WebView in the view tree and call bridge methods by reflection, as the page
 * would. They read back what the activity sent to the page by parsing the last evaluated script,
 * and they stand in for page-load and navigation events that Robolectric never fires. SsoPortal
 * turns each opened app-sso URI into the callback the portal would send. Tests call idle() before
 * each start or open so the throttle lets it through, and call pageLoaded() before expecting any
 * payload.
 */
package com.fenvinex.studystudios

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SsoPortal

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is a var so a test can replace it before the lazy controller is first read; once the
     * activity is built, changing it has no effect.
     */
    private var startIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    /**
     * The activity is built on first access, and setup() runs it through create, start and resume.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, startIntent).setup() }
    private val activity get() = controller.get()
    /**
     * Assumes the content view's first child is a ViewGroup whose first child is the WebView;
     * another layout breaks every test.
     */
    private val webView get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** Robolectric's clock starts near 0; let it run past the throttle's time, as a phone's has since boot. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Calls the bridge object that the WebView hands the page, as the page would. */
    private fun bridge(method: String, vararg args: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("FenvinexNativeAndroid")
        // Picks the first public method with that name, whatever its parameters, and passes every
        // argument as a String. Setting it accessible lets the call go through when the declaring
        // class is not public.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /**
     * Typed messages from the page go through postMessage as one JSON string.
     */
    private fun post(json: String) = bridge("postMessage", json)

    /** The URL opened in a Custom Tab since the last call, or null. */
    private fun openedTab(): Uri? = shadowOf(activity).nextStartedActivity?.let {
        // A Custom Tab launch carries this extra, so a plain ACTION_VIEW launch fails here;
        // nextStartedActivity also consumes the intent.
        assertTrue(it.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        it.data
    }

    /** The payload last handed to window.__fenvinexReceiveGoogleAuth. */
    private fun received() = JSONObject(
        shadowOf(webView).lastEvaluatedJavascript.substringAfter("const payload = ").substringBefore(";\n")
    )

    /** Robolectric loads no page: tell the WebView's client that the page has finished loading. */
    private fun pageLoaded() = webView.webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

    /**
     * Delivers the link to the running activity through onNewIntent, as when the callback arrives
     * while the app is open.
     */
    private fun deepLink(uri: Uri) = controller.newIntent(Intent(Intent.ACTION_VIEW, uri))

    /**
     * Calls the client directly with a main-frame GET that has a user gesture; a true result means
     * the app handled the URL and the WebView should not load it.
     */
    private fun navigate(uri: Uri) = webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun launchShowsTheWebAppWithItsBridgeAndBootstrap() {
        // The colour literal is a Long, so toInt() is needed to compare it with the Int colour of
        // the WebView's parent background.
        assertEquals(0xFF0A0A0A.toInt(), ((webView.parent as ViewGroup).background as ColorDrawable).color)
        val shadow = shadowOf(webView)
        assertEquals("file:///android_asset/web/index.html", shadow.lastLoadedUrl)
        // Opening the asset throws if the loaded page is missing from the assets.
        activity.assets.open(shadow.lastLoadedUrl.removePrefix("file:///android_asset/")).close()
        assertNotNull(shadow.getJavascriptInterface("FenvinexNativeAndroid"))
        assertNotNull(shadow.getJavascriptInterface("FenvinexAndroid"))
        // The bootstrap script is injected on page start, so the test fires that event by hand.
        webView.webViewClient.onPageStarted(webView, shadow.lastLoadedUrl, null)
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.__fenvinexNativeShell = {"))
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        // With two entries, the first back press goes back in the WebView, and the second, with no
        // history left, finishes the activity.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/web/index.html")
        shadowOf(webView).pushEntryToHistory("file:///android_asset/web/index.html#more")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chosenLocaleIsUsedByTheNextSignIn() {
        idle()
        post("""{"type":"SET_LOCALE","locale":"en"}""")
        post("""{"type":"LOCALE_CHANGED","locale":"ar"}""")
        // The tab path is /ar even though SET_LOCALE asked for fr afterwards, so only
        // LOCALE_CHANGED sets the locale that sign-in uses.
        post("""{"type":"SET_LOCALE","locale":"fr"}""")
        bridge("startGoogleLogin")
        assertEquals("/ar/app-sso", openedTab()!!.path)
    }

    @Test
    fun externalLinksOpenInACustomTab() {
        idle()
        bridge("openExternalUrl", "https://example.com/a")
        assertEquals("https://example.com/a", openedTab().toString())
        idle()
        post("""{"type":"OPEN_EXTERNAL_URL","url":"https://example.com/b"}""")
        assertEquals("https://example.com/b", openedTab().toString())
        idle()
        post("""{"type":"OPEN_EXTERNAL_URL","url":"intent://example.com/c"}""")
        assertNull(openedTab())
    }

    @Test
    fun signInStartOpensThePortal() {
        idle()
        // The trailing slash of ssoBaseUrl is not doubled, locale ar becomes the first path
        // segment, and switchAccount true adds switch=1 after callback, cb and state.
        post("""{"type":"START_GOOGLE_LOGIN","locale":"ar","ssoBaseUrl":"https://sso.test/","state":"s1","switchAccount":true}""")
        assertEquals(
            "https://sso.test/ar/app-sso?callback=fenvinex%3A%2F%2Fauth%2Fcallback&cb=ZmVudmluZXg6Ly9hdXRoL2NhbGxiYWNr&state=s1&switch=1",
            openedTab().toString()
        )
        post("""{"type":"START_GOOGLE_LOGIN"}""")
        assertNull("a second start within the throttle's time", openedTab())
        idle()
        // A non-https base falls back to the default portal with locale zh, a generated non-empty
        // state and no switch parameter.
        post("""{"type":"START_GOOGLE_LOGIN","ssoBaseUrl":"ftp://sso.test"}""")
        val fallback = openedTab()!!
        assertEquals("https://www.sso-portal.example/zh/app-sso", fallback.buildUpon().clearQuery().build().toString())
        assertEquals(setOf("callback", "cb", "state"), fallback.queryParameterNames)
        assertTrue(fallback.getQueryParameter("state")!!.isNotEmpty())
        idle()
        // An authUrl is opened exactly as given, query included.
        post("""{"type":"START_GOOGLE_LOGIN","authUrl":"https://auth.test/start?x=1"}""")
        assertEquals("https://auth.test/start?x=1", openedTab().toString())
    }

    @Test
    fun signInReturnReachesThePage() {
        idle()
        // The page must count as loaded before starting, or the return payload would be held back.
        pageLoaded()
        bridge("startGoogleLogin")
        val opened = openedTab()!!
        fun signedInToken(): String {
            val payload = received()
            assertTrue(payload.getBoolean("ok"))
            assertEquals(opened.getQueryParameter("state"), payload.getString("state"))
            assertEquals("ada@example.com", payload.getJSONObject("user").getString("email"))
            return payload.getString("token")
        }
        deepLink(SsoPortal.signIn(opened, "ada@example.com"))
        val firstToken = signedInToken()
        // The same callback reached as in-page navigation is intercepted and delivered too;
        // because SsoPortal issues a fresh token each time, a different token shows this is a new
        // delivery and not a replay.
        assertTrue(navigate(SsoPortal.signIn(opened, "ada@example.com")))
        assertNotEquals(firstToken, signedInToken())
        controller.recreate()  // rebuilt from its saved state while the portal was open
        // After recreation the pending state still matches, but the payload waits until the new
        // page has loaded.
        deepLink(SsoPortal.signIn(opened, "ada@example.com"))
        assertNull("nothing reaches the page before it loads", shadowOf(webView).lastEvaluatedJavascript)
        pageLoaded()
        signedInToken()
        deepLink(SsoPortal.giveUp(opened))
        assertTrue(received().getBoolean("cancelled"))
    }

    @Test
    fun linksInsideThePageLeaveTheWebViewUnlessLocal() {
        assertTrue(navigate(Uri.parse("https://example.com/x")))
        assertEquals("https://example.com/x", openedTab().toString())
        assertFalse(navigate(Uri.parse("file:///android_asset/web/index.html")))
        assertNull(openedTab())
    }

    @Test
    fun callbackRules() {
        // Set before the controller is first used, so the activity launches with this callback as
        // its start intent while no sign-in is pending.
        startIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fenvinex://auth/callback?code=a.b.c"))
        assertNull("nothing reaches the page before it loads", shadowOf(webView).lastEvaluatedJavascript)
        pageLoaded()
        assertEquals("no sign-in pending", "SSO state mismatch", received().optString("message"))
        idle()
        post("""{"type":"START_GOOGLE_LOGIN","state":"s1"}""")
        // Uses the same URL-safe, unpadded, unwrapped encoding as SsoPortal.
        fun code(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Each failing query maps to the message the page receives. For example, a session whose
        // decoded state is other while s1 is pending gives the payload-state error, and a session
        // that cannot be decoded gives the malformed error.
        mapOf(
            "state=other&session=x" to "SSO state mismatch",
            "state=s1&session=" + code("""{"state":"other","session":{"token":"t"}}""") to "SSO payload state mismatch",
            "state=s1&error_description=Denied" to "Denied",
            "code=a.b.c" to "Missing SSO state",
            "state=s1&session=not-json" to "Malformed ssoCode payload",
        ).forEach { (query, message) ->
            deepLink(Uri.parse("fenvinex://auth/callback?$query"))
            assertEquals(query, message, received().getString("message"))
        }
        // These succeed after the failures above, so failed callbacks, and the first success,
        // leave state s1 pending; a code parameter is passed through as the token.
        mapOf(
            "state=s1&code=a.b.c" to "a.b.c",
            "state=s1&session=" + code("""{"token":"t2"}""") to "t2",
        ).forEach { (query, token) ->
            deepLink(Uri.parse("fenvinex://auth/callback?$query"))
            assertEquals(query, token, received().getString("token"))
        }
    }
}
