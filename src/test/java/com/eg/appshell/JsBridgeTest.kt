/*
 * Drives JsBridge directly, as the page's script would, on a MainActivity brought up by started().
 * The tests check what leaves the app: started intents, clipboard text, the saved URL, the
 * recorded AppsFlyer and Adjust events, and the scripts evaluated in the WebView.
 * AppsFlyerRecorder answers each logged event with success at once, so the result's path back to
 * the page can be checked through pageGot. The recorders keep their lists in shared objects, so
 * start() empties them before each test and before the launch.
 */
package com.eg.appshell

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebResourceRequest
import com.eg.appshell.attribution.MonitorResponseBean
import com.eg.appshell.signin.SignInStandIn
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.utils.MonitorUtils
import com.eg.appshell.views.webview.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Listing the AppsFlyer class in instrumentedPackages lets Robolectric apply the shadow's logEvent
 * in place of the SDK's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsFlyerRecorder::class], instrumentedPackages = [AppsFlyerRecorder.CORE])
class JsBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var bridge: JsBridge

    @Before
    fun start() {
        // Installed before the launch, so Adjust calls made from startup onward are recorded.
        AdjustRecorder.install()
        AppsFlyerRecorder.events.clear()
        activity = started()
        // This is the object the activity registered under TAG_JSBRIDGE, so calls made here follow
        // the page's path into the bridge.
        bridge = shadowOf(activity.mWebView).getJavascriptInterface(TAG_JSBRIDGE) as JsBridge
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next one.
     * peekNextStartedActivity is used in waits, where the intent must stay for the later check.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * The answer can come through LiveData and the main looper, hence the wait. Only the last
     * evaluated script is checked, so a matching script followed by another one before the check
     * would count as a miss.
     */
    private fun pageGot(script: String) {
        runUntil(20_000) { shadowOf(activity.mWebView).lastEvaluatedJavascript?.contains(script) == true }
        val sent = shadowOf(activity.mWebView).lastEvaluatedJavascript
        assertTrue("$sent", sent!!.contains(script))
    }

    @Test
    fun monitorResultGoesToPage() {
        // Posting straight to the LiveData skips AppsFlyer, so this checks only the path from the
        // LiveData to the page's monitorResponse call.
        MonitorUtils.monitorResponseLiveData.postValue(MonitorResponseBean("e1", "AF", "ok"))
        pageGot("javascript:monitorResponse({\"eventid\":\"e1\",\"code\":\"AF\",\"desc\":\"ok\"})")
    }

    @Test
    fun openPageWithUrlOnly_andCopyText() {
        // A data object without url must start nothing. The short looper run gives any posted
        // start a chance to happen before the check.
        bridge.call("openPage", "{\"data\":{}}")
        runUntil(200) { false }
        assertNull(nextStarted())
        bridge.call("openPage", "{\"data\":{\"url\":\"http://127.0.0.1:18931/m/?p=1\"}}")
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val page = nextStarted()!!
        // openPage starts a new MainActivity with the URL in INTENT_KEY_URL; it does not load the
        // URL in this WebView.
        assertEquals(MainActivity::class.java.name, page.component!!.className)
        assertEquals("http://127.0.0.1:18931/m/?p=1", page.getStringExtra(INTENT_KEY_URL))

        // Checked with no looper run, so the copy has to happen during the call itself.
        bridge.call("clipboardCopyText", "copied")
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun browsersAndShare() {
        bridge.openBrowser("https://example.com/a")
        bridge.openAppBrowser("https://example.com/b")
        // The expected order is b then a, although openBrowser was called first. Both intents must
        // be ACTION_VIEW with the page's URL as data.
        for (url in listOf("https://example.com/b", "https://example.com/a")) {
            val view = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        bridge.openAppShare("Share it", "https://example.com/s")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share it", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.com/s", send.getStringExtra(Intent.EXTRA_TEXT))

        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // bridge has to absorb that for both calls and leave nothing started.
        shadowOf(app).checkActivities(true)
        bridge.openBrowser("nothing:x")
        bridge.openAppBrowser("nothing:x")
        assertNull(nextStarted())
    }

    @Test
    fun googleSignIn_tokenGoesToPage() {
        bridge.loginByGoogle("client-1")
        // The expected token is built with SignInStandIn.idToken from the account and the client
        // id, and it reaches the page as the argument of googleLoginResultCallback.
        pageGot("javascript:window.googleLoginResultCallback('${SignInStandIn.idToken("user@example.com", "client-1")}')")
    }

    @Test
    fun googleSignIn_noAccountOpensAddAccount() {
        val had = SignInStandIn.account
        // The shared account is cleared so that sign-in finds none; finally puts it back even if
        // the wait fails, so other tests still have it.
        SignInStandIn.account = null
        try {
            bridge.loginByGoogle("client-1")
            runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        } finally {
            SignInStandIn.account = had
        }
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_ADD_ACCOUNT, settings.action)
        assertEquals("com.google", settings.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)!!.single())
    }

    /**
     * Builds an ACTION_MONITOR message in which name selects AppsFlyer ("AF") or Adjust ("AD");
     * the eventid m1 comes back in the page's answer.
     */
    private fun monitor(name: String) = bridge.monitor(
        "{\"action\":\"ACTION_MONITOR\",\"eventid\":\"m1\",\"params\":{\"name\":\"$name\"," +
            "\"eventName\":\"login\",\"account\":\"u1\",\"url\":\"http://u\",\"eventValues\":{\"v\":1}}}"
    )

    @Test
    fun monitorAF_resultReachesPage() {
        monitor("AF")
        // eventValues are nested under the event name, and v is expected as the Double 1.0
        // although the JSON held 1.
        assertEquals("login" to mapOf("login" to mapOf("v" to 1.0)), AppsFlyerRecorder.events.single())
        pageGot("javascript:monitorResponse({\"eventid\":\"m1\",\"code\":\"AF\",\"desc\":\"success\"})")
    }

    @Test
    fun monitorAD_tracksTokenFromAssets() {
        monitor("AD")
        val event = AdjustRecorder.events.single()
        // The token is read from the assets; eventName, account and url become callback
        // parameters, and eventValues are not among them.
        assertEquals("lgn1ab", event.eventToken)
        assertEquals(mapOf("eventName" to "login", "account" to "u1", "url" to "http://u"), event.callbackParameters)
    }

    @Test
    fun postMessageAF_resultReachesPage() {
        bridge.postMessage("login", "p1", "{\"type\":\"AF\",\"id\":\"p1\",\"v\":2}")
        // Every field of the JSON, type and id included, becomes an event value, and v stays the
        // Int 2, unlike the 1.0 on the monitor path.
        assertEquals("login" to mapOf("type" to "AF", "id" to "p1", "v" to 2), AppsFlyerRecorder.events.single())
        pageGot("javascript:monitorResponse({\"eventid\":\"p1\",\"code\":\"AF\",\"desc\":\"success\"})")
    }

    @Test
    fun postMessageAD_orderRevenueAndPartnerParameters() {
        // For AD, the id becomes orderId, value with currency becomes the revenue, and content_ids
        // loses its empty entries. The parameters go out as partner parameters with fb_ keys, so
        // ["a","","b"] becomes the string ["a","b"].
        bridge.postMessage("login", "o1", "{\"type\":\"AD\",\"value\":9.5,\"currency\":\"USD\"," +
            "\"content_ids\":[\"a\",\"\",\"b\"],\"account\":\"u1\",\"search_string\":\"q\"}")
        val event = AdjustRecorder.events.single()
        assertEquals("lgn1ab", event.eventToken)
        assertEquals("o1", event.orderId)
        assertEquals(9.5, event.revenue, 0.0)
        assertEquals("USD", event.currency)
        assertEquals(
            mapOf("fb_content_id" to "[\"a\",\"b\"]", "eventName" to "login", "account" to "u1", "fb_search_string" to "q"),
            event.partnerParameters
        )
    }

    @Test
    fun postMessageAD_branches() {
        // Five messages, two tracked. A string content_ids is passed on as it is, and a non-array
        // value is wrapped as a one-item array of its text. Invalid JSON, a missing type and an
        // unknown event name track nothing.
        bridge.postMessage("login", "", "{\"type\":\"AD\",\"value\":1,\"content_ids\":\"[\\\"x\\\"]\"}")
        bridge.postMessage("login", "", "{\"type\":\"AD\",\"content_ids\":7}")
        bridge.postMessage("login", "", "not json")
        bridge.postMessage("login", "", "{\"value\":1}")
        bridge.postMessage("unknown", "", "{\"type\":\"AD\"}")
        // Destructuring takes only the first two events; the size check below rules out any more.
        val (text, single) = AdjustRecorder.events
        // value is 1 here, but with no currency and an empty id, both revenue and orderId stay
        // null.
        assertNull(text.revenue)
        assertNull(text.orderId)
        assertEquals("[\"x\"]", text.partnerParameters["fb_content_id"])
        assertEquals("[\"7\"]", single.partnerParameters["fb_content_id"])
        assertEquals(2, AdjustRecorder.events.size)
    }

    @Test
    fun fixRootDomain_savesUrlAndRestarts_thenLoadsIt() {
        val fix = "{\"action\":\"FIX_ROOT_DOMAIN\",\"params\":{\"domain\":\"%s\",\"queryParams\":{\"k\":\"v\"}}}"
        // An unparsable domain, and any action other than FIX_ROOT_DOMAIN, must save nothing and
        // leave the activity open.
        bridge.native_(fix.format("not a domain"))
        bridge.native_(fix.replace("FIX_ROOT_DOMAIN", "OTHER").format("http://localhost:18932"))
        assertNull(AppUtils.getUrlFromPreferences(app))
        assertFalse(activity.isFinishing)

        bridge.native_(fix.format("http://localhost:18932"))
        val saved = AppUtils.getUrlFromPreferences(app)!!
        // Worked case: the current URL's channel and ts are kept, the host becomes localhost:18932
        // with path /m/, and k=v is appended; the activity then finishes.
        assertTrue(saved, saved.matches(Regex("http://localhost:18932/m/\\?channel=shell&ts=\\d+&k=v")))
        assertTrue(activity.isFinishing)
        // The next started intent is hosted again, and it loads the saved URL with a new ts added.
        assertTrue(loadedUrl(started(nextStarted()))!!.startsWith("$saved&ts="))

        activity.mURL = "http://127.0.0.1:18931/path"
        bridge.native_(fix.format("http://localhost:18932"))
        assertEquals("http://localhost:18932/m/?k=v", AppUtils.getUrlFromPreferences(app))
    }

    /**
     * Calls the installed WebViewClient with a made-up GET request for the main frame, as the
     * WebView would for a link the user tapped.
     */
    private fun navigate(url: String) = shadowOf(activity.mWebView).webViewClient.shouldOverrideUrlLoading(
        activity.mWebView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun leavingLinksGoToOtherApps_restStay() {
        assertFalse(navigate("http://127.0.0.1:18931/m/next"))
        assertNull(nextStarted())
        assertTrue(navigate("https://t.me/channel"))
        assertEquals("https://t.me/channel", nextStarted()!!.dataString)
        assertTrue(navigate("tel:123"))
        assertEquals("tel:123", nextStarted()!!.dataString)
        // A leaving URL that only appears in the query does not count, so this link stays in the
        // WebView.
        assertFalse(navigate("http://127.0.0.1:18931/m/?next=https://t.me/x"))

        shadowOf(app).checkActivities(true)
        // about:blank is still taken from the WebView, but no app can open it, so nothing starts
        // and no exception escapes.
        assertTrue(navigate("about:blank"))
        assertNull(nextStarted())
    }
}
