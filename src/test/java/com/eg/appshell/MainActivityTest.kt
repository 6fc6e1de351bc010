/*
 * Hosts MainActivity under Robolectric and checks its startup and screen behaviour. This covers
 * the URL it picks (first answering domain, clipboard params, saved versus handed URL), the
 * no-network view, deep links to Adjust and the status-bar scrim. It also covers the file chooser
 * with camera and permissions, back handling and the log-window password. WebSite.start runs local
 * HTTP servers for the host's domains; a test that needs them stores them in site, and stopSite
 * stops them after each test. AdjustRecorder is installed before every test, and most tests launch
 * through started(), which returns once the WebView was told to load a URL.
 */
package com.eg.appshell

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import com.eg.appshell.MainActivityViewModel.UIState
import com.eg.appshell.utils.AppUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import site.WebSite
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = app.getString(R.string.host)
    /**
     * Empty by default, so stopSite has nothing to stop in tests that start no server.
     */
    private var site = emptyList<com.sun.net.httpserver.HttpServer>()

    @Before
    fun recordAdjust() = AdjustRecorder.install()

    @After
    fun stopSite() = site.forEach { it.stop(0) }

    @Test
    fun loadsFirstAnsweringDomainWithClipboardParams() {
        // Only the 18932 server answers, so localhost:18932 is the first answering domain; the
        // clip's a=1&b=2 goes between channel=shell and ts.
        site = WebSite.start(host, only = setOf(18932))
        setClipboard("a=1&b=2")
        val url = loadedUrl(started())!!
        assertTrue(url, url.matches(Regex("http://localhost:18932/m/\\?channel=shell&a=1&b=2&ts=\\d+")))
    }

    @Test
    fun noDomainAnswers_usesFirstDomain() {
        val url = loadedUrl(started())!!
        assertTrue(url, url.matches(Regex("http://127.0.0.1:18931/m/\\?channel=shell&ts=\\d+")))
    }

    @Test
    fun savedUrlBeforeHandedUrl_andDomainCheckLoadsNothing() {
        site = WebSite.start(host)
        val handed = Intent().putExtra(INTENT_KEY_URL, "http://127.0.0.1:18931/m/?handed=1")
        val fromIntent = started(handed)
        // The domain check still runs and sets mURL to the checked URL, but the WebView's last
        // load stays the handed URL.
        runUntil { fromIntent.mURL == "http://127.0.0.1:18931/m/?channel=shell" }
        assertTrue(loadedUrl(fromIntent)!!.startsWith("http://127.0.0.1:18931/m/?handed=1&ts="))

        // On the next launch with the same intent, the saved URL wins over the handed one.
        AppUtils.saveUrlToPreferences(app, "http://127.0.0.1:18931/m/?saved=1")
        assertTrue(loadedUrl(started(handed))!!.startsWith("http://127.0.0.1:18931/m/?saved=1&ts="))
    }

    @Test
    fun clipboardParams_plainOrBase64_invalidAddsNothing() {
        val activity = started()
        // Each clip maps to the params expected. Plain pairs get a leading &, and surrounding
        // spaces, ? and & are trimmed. A Base64 clip is expected to give the same params as a
        // plain one. A clip that is not pairs, holds a space or is empty gives nothing.
        val cases = mapOf(
            "a=1&b=2" to "&a=1&b=2", " ?&a=1 " to "&a=1", "YT0xJmI9Mg==" to "&a=1&b=2",
            "abc" to "", "a b=1" to "", "" to ""
        )
        for ((clip, params) in cases) {
            setClipboard(clip)
            // readClipboardParams suspends, hence runBlocking; the clip serves as the assert
            // message, so a failure names its case.
            assertEquals(clip, params, runBlocking { activity.readClipboardParams() })
        }
    }

    @Test
    fun noNetwork_showsOnlyNoNetworkView() {
        // With no active network, isNetworkAvailable is false. launch is used instead of started
        // because no URL is ever loaded.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launch().get()
        runUntil { activity.viewModel.uiState.value == UIState.NO_NETWORK }
        assertNull(loadedUrl(activity))
        assertEquals(View.GONE, activity.mWebView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_network).visibility)
    }

    @Test
    fun deepLinksOfLaunchAndNewIntentGoToAdjust() {
        // The launch intent's data and then the new intent's data must both reach Adjust, in that
        // order.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("appshell://open?x=1")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("appshell://open?x=2")))
        assertEquals(listOf("appshell://open?x=1", "appshell://open?x=2"), AdjustRecorder.deepLinks.map { it.toString() })
    }

    @Test
    fun statusBarScrimWithDarkIcons() {
        val activity = started()
        val scrim = activity.window.decorView.findViewWithTag<View>("status_bar_scrim_view")
        assertNotNull(scrim)
        // The scrim's height has to equal the top system inset, or 0 when the window reports no
        // insets.
        val inset = activity.window.decorView.rootWindowInsets?.systemWindowInsetTop ?: 0
        assertEquals(inset, scrim.layoutParams.height)
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    /**
     * Chooser params with no accept types, capture off and createIntent returning null.
     */
    private val noParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf<String>()
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    /** Asks for a file as the page does; returns what reaches the page's callback (a list per answer). */
    private fun askForFile(activity: MainActivity): MutableList<List<Uri>?> {
        // Each entry is the list the callback got, or null when it got null, as on a cancel.
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // FileProvider keeps the folders that it first reads for the run; each test here has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Goes through DWebView's chrome client, which stores the callback and asks for all
        // permissions.
        shadowOf(activity.mWebView).webChromeClient.onShowFileChooser(activity.mWebView, callback, noParams)
        return answers
    }

    @Test
    fun filePicker_granted_chooserWithCamera_resultOrCancelReachesPage() {
        // Granting the permissions first lets the request go straight to the chooser. The
        // resolvable camera app makes the chooser carry a capture intent whose output is a content
        // URI.
        shadowOf(app).grantPermissions(*getPermissions())
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val activity = started()
        // A picked content URI comes back as it is, OK with no data gives the camera file
        // (expected to start with file:), and cancel gives the callback null.
        for ((code, data, expected) in listOf(
            Triple(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")), "content://media/1"),
            Triple(Activity.RESULT_OK, null, "file:"),
            Triple(Activity.RESULT_CANCELED, null, null)
        )) {
            val answers = askForFile(activity)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, initial.action)
            @Suppress("DEPRECATION")
            assertEquals("content", initial.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
            shadowOf(activity).receiveResult(chooser, code, data)
            // The single() calls also check that each round's callback got exactly one answer
            // holding at most one URI.
            val uri = answers.single()?.single()?.toString()
            if (expected == null) assertNull(uri) else assertTrue("$uri", uri!!.startsWith(expected))
        }
    }

    @Test
    fun filePicker_denied_settingsDialogOpensSettings_grantedThere_fileReachesPage() {
        val activity = started()
        val answers = askForFile(activity)
        val request = shadowOf(activity).lastRequestedPermission
        // Every permission is answered -1 (PERMISSION_DENIED), which leads to the dialog checked
        // below.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 }
        )
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button opens the app's details settings for a result; the page has had no
        // answer at this point.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.eg.appshell", settings.dataString)
        assertEquals(emptyList<List<Uri>?>(), answers)

        shadowOf(app).grantPermissions(*getPermissions())
        // Coming back from settings with the permissions now granted opens the chooser, and its
        // result reaches the stored callback exactly once.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/2")))
        assertEquals(listOf(listOf(Uri.parse("content://media/2"))), answers)
    }

    @Test
    fun backGoesBackInHistory_elseSecondPressWithinTwoSecondsExits() {
        val activity = started()
        shadowOf(activity.mWebView).setCanGoBack(true)
        // With history available, back calls goBack once and does not count toward exiting.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.mWebView).goBackInvocations)

        shadowOf(activity.mWebView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The first press without history arms the exit. After 2001 ms that has expired, so the
        // next press arms it again, and only the press right after that finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun password_showsLogWindow_orAsksForOverlayPermission() {
        // A clip equal to ENTRANCE_PASSWORD makes startup ask for the overlay permission, since
        // the test has not granted it.
        setClipboard(ENTRANCE_PASSWORD)
        val activity = started()
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:com.eg.appshell", ask.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // Once the permission is granted and the result comes back, showLogView adds its
        // ScrollView as a window.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertTrue(windows.views.any { it is android.widget.ScrollView })
    }
}
