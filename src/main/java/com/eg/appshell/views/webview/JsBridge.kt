/*
 * Exposes native actions to JavaScript running in the app's WebView: opening pages, copying to the
 * clipboard, launching the browser or share sheet, Google ID-token sign-in, attribution event
 * reporting and root-domain rewriting. Methods marked @JavascriptInterface are the entry points
 * the page calls. They parse string or JSON arguments and hand the work to MainActivity, Android
 * intents, Credential Manager, MonitorUtils or the Adjust SDK. All state comes from the
 * MainActivity passed to the constructor: its mWebView carries sign-in results back to JavaScript,
 * and its mURL is the base for domain rewriting.
 */
package com.eg.appshell.views.webview

import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.eg.appshell.FIX_ROOT_DOMAIN
import com.eg.appshell.INTENT_KEY_URL
import com.eg.appshell.MainActivity
import com.eg.appshell.TAG_JSBRIDGE
import com.eg.appshell.openWebPage
import com.eg.appshell.attribution.MonitorBean
import com.eg.appshell.attribution.MonitorConst
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.utils.MonitorUtils
import com.eg.appshell.utils.runOnUiThread
import com.eg.appshell.views.logview.LogManager
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsBridge(private val mainActivity: MainActivity) {
    /**
     * Not annotated, so the page reaches it only through call("openPage"). It starts a new
     * MainActivity carrying the URL as an extra rather than loading the URL in the current
     * WebView.
     */
    fun openPage(url: String) {
        LogManager.d(TAG_JSBRIDGE, "openPage:$url")
        val intent = Intent(mainActivity, MainActivity::class.java).apply {
            putExtra(INTENT_KEY_URL, url)

        }
        mainActivity.startActivity(intent)
    }

    @JavascriptInterface
    fun call(name: String, args: String) {
        LogManager.d(TAG_JSBRIDGE, "call:$name $args")
        when (name) {
            "openPage" -> {
                try {
                    // Expects args shaped like {"data":{"url":...}}. A missing data object or an
                    // empty url does nothing, and malformed JSON is caught and only printed.
                    val jsonObject = JSONObject(args)
                    val data = jsonObject.optJSONObject("data")
                    val url = data?.optString("url")
                    if (!url.isNullOrEmpty()) {
                        // JavaScript interface methods run off the main thread, so the activity
                        // start is posted to the UI thread.
                        runOnUiThread {
                            openPage(url)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            "clipboardCopyText" -> {
                // Here args is copied verbatim as plain text and is not parsed as JSON.
                ClipboardUtils.copyText(args)
                ToastUtils.showShort("????")
            }

            else -> {}
        }
    }

    /**
     * 跳转外部浏览器
     */
    @JavascriptInterface
    fun openBrowser(url: String) {
        LogManager.d(TAG_JSBRIDGE, "openBrowser:$url")
        // Same delegation as openAppBrowser, so both entry points behave identically.
        openWebPage(url, mainActivity)
    }

    /**
     * 跳转应用分享
     */
    @JavascriptInterface
    fun openAppShare(title: String, url: String) {
        LogManager.d(TAG_JSBRIDGE, "openAppShare: title = $title,url = $url")
        // Only url goes into the shared text; title is used solely as the chooser's heading.
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }
        mainActivity.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * 通过 ACTION_VIEW 打开链接
     */
    @JavascriptInterface
    fun openAppBrowser(url: String) {
        LogManager.d(TAG_JSBRIDGE, "openAppBrowser:$url")
        openWebPage(url, mainActivity)
    }

    /**
     * 谷歌登录
     */
    @JavascriptInterface
    fun loginByGoogle(appId: String) {
        // appId is passed through as the server client ID, so the page decides which client the
        // token is requested for.
        val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)  // 不仅限之前授权的账号
            .setServerClientId(appId)  // 服务器的client id
            .build()
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // getCredential is a suspend call that shows system UI, so it runs in the activity's
        // lifecycle scope and is cancelled if the activity is destroyed.
        mainActivity.lifecycleScope.launch {
            try {
                val credentialManager = CredentialManager.create(mainActivity)
                val result = credentialManager.getCredential(
                    request = request,
                    context = mainActivity
                )
                // Only a Google ID-token custom credential triggers the page callback. Any other
                // credential type is just logged below, and the page hears nothing.
                if (result.credential is CustomCredential && (result.credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                    val idTokenCredential =
                        GoogleIdTokenCredential.createFrom((result.credential as CustomCredential).data)
                    // The token is placed inside a single-quoted JS string literal, and the page
                    // must define window.googleLoginResultCallback to receive it.
                    mainActivity.mWebView.evaluateJavascript(
                        "javascript:window.googleLoginResultCallback('${idTokenCredential.idToken}')"
                    ) { str ->
                        Log.d("evaluateJavascript", "result:$str")
                    }
                    LogManager.e("GoogleSignIn", "idTokenCredential: received")
                }
                LogManager.e("GoogleSignIn", "登录成功: ${result.credential}")
            } catch (e: GetCredentialCancellationException) {
                // Cancellation is only logged, and no failure callback reaches the page.
                LogManager.e("GoogleSignIn", "GetCredentialCancellationException 登录取消: ${e.message}")
            } catch (e: NoCredentialException) {
                LogManager.e("GoogleSignIn", "NoCredentialException 登录失败: ${e.message}")
                // 引导添加设备账号
                mainActivity.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT).apply {
                    putExtra(
                        Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")
                    )
                })
            } catch (e: Exception) {
                LogManager.e("GoogleSignIn", "登录失败: ${e.message}")

            }
        }
    }


    /**
     * 监控
     */
    @JavascriptInterface
    fun monitor(args: String) {
        LogManager.d(TAG_JSBRIDGE, "monitor:$args")
        // Input must parse into MonitorBean with action equal to ACTION_MONITOR. A null parse
        // result or any other action returns early.
        val bean = GsonUtils.fromJson(args, MonitorBean::class.java)
        if (bean == null || bean.action != MonitorConst.ACTION_MONITOR) return
        // Names other than CODE_AF and CODE_AD fall through with no effect.
        when (bean.params.name) {

            MonitorConst.CODE_AF -> {
                val map: MutableMap<String, Any?> = HashMap()
                // The AF payload is a one-entry map keyed by the event name.
                map[bean.params.eventName] = bean.params.eventValues
                MonitorUtils.afMonitor(mainActivity, bean.eventid, bean.params.eventName, map)
            }

            MonitorConst.CODE_AD -> {
                // Event tokens come from the asset file, keyed by event name. An unknown name
                // yields an empty string, so no Adjust event is sent.
                val eventToken = JSONObject(
                    AppUtils.readJsonFileFromAssets(
                        mainActivity,
                        "AdJustEventToken.json"
                    )
                ).optString(bean.params.eventName)
                if (!TextUtils.isEmpty(eventToken)) {
                    val adjustEvent = AdjustEvent(eventToken)
                    adjustEvent.addCallbackParameter("eventName", bean.params.eventName)
                    adjustEvent.addCallbackParameter("account", bean.params.account)
                    adjustEvent.addCallbackParameter("url", bean.params.url)
                    Adjust.trackEvent(adjustEvent)
                }
            }
        }
    }

    /**
     * 调用事件跟进
     *
     * @param name    事件名
     * @param eventId 订单号
     * @param data    JSON 字符串,type 为 AF 或 AD
     */
    @JavascriptInterface
    fun postMessage(name: String, eventId: String, data: String) {
        // data must be a JSON object whose type field selects AF or AD. Any other or missing type
        // only logs.
        LogManager.wtf(TAG_JSBRIDGE, "postMessage:name=$name,data=$data")
        val jo: JSONObject
        try {
            jo = JSONObject(data)
        } catch (e: JSONException) {
            LogManager.wtf(TAG_JSBRIDGE, "postMessage:data 不是合法 JSON," + e.message)
            return
        }
        val type = jo.optString("type")
        if (type == MonitorConst.CODE_AF) {
            val id = jo.optString("id")
            // For AF the event ID comes from the data's id field, not from eventId, and the whole
            // data object is forwarded.
            MonitorUtils.afMonitor(mainActivity, id, name, jo)
        } else if (type == MonitorConst.CODE_AD) {
            val ad = JSONObject(
                AppUtils.readJsonFileFromAssets(
                    mainActivity,
                    "AdJustEventToken.json"
                )
            )
            val eventToken = ad.optString(name)
            LogManager.wtf(TAG_JSBRIDGE, "type=AD:name=$name token=$eventToken")
            if (!TextUtils.isEmpty(eventToken)) {
                val adjustEvent = AdjustEvent(eventToken)

                if (!TextUtils.isEmpty(eventId)) {
                    // eventId becomes the Adjust order ID only when non-empty.
                    adjustEvent.setOrderId(eventId)
                }

                // A NaN default separates a missing value from zero. org.json coerces numeric
                // strings, so "9.99" becomes 9.99. A value of -1 or a missing currency skips
                // revenue but still sends the event.
                val value = jo.optDouble("value", Double.NaN)
                val currency = jo.optString("currency")
                if (!value.isNaN() && value >= 0.0 && !TextUtils.isEmpty(currency)) {
                    adjustEvent.setRevenue(value, currency)
                } else {
                    LogManager.wtf(
                        TAG_JSBRIDGE,
                        "type=AD:name=" + name + " value/currency 缺失或非法,不上报收入"
                    )
                }

                // content_ids is normalized into a JSON array string and attached only if at least
                // one non-empty ID remains.
                val contentIds = optContentIds(jo, "content_ids")
                if (contentIds != null) {
                    adjustEvent.addPartnerParameter("fb_content_id", contentIds)
                }

                // 额外参数
                if (!TextUtils.isEmpty(name)) {
                    adjustEvent.addPartnerParameter("eventName", name)
                }
                addPartnerParameterIfPresent(adjustEvent, "account", jo)
                addPartnerParameterIfPresent(adjustEvent, "url", jo)
                addPartnerParameterIfPresent(
                    adjustEvent, "fb_search_string", jo, "search_string"
                )
                addPartnerParameterIfPresent(adjustEvent, "fb_status", jo, "status")
                Adjust.trackEvent(adjustEvent)
            }
        } else LogManager.wtf(TAG_JSBRIDGE, "no param(type) found in data String")
    }

    private fun optContentIds(jo: JSONObject, key: String): String? {
        // Normalizes an array, an array-looking string or a scalar into a JSON array of non-empty
        // strings. It returns null when the key is absent, is JSON null, or nothing survives.
        val raw = jo.opt(key)
        // opt returns the JSONObject.NULL sentinel for explicit nulls. Without this check, that
        // sentinel would become the string "null".
        if (raw == null || raw === JSONObject.NULL) return null

        val source = when {
            raw is JSONArray -> raw
            // Example: "[bad" fails to parse and becomes ["[bad"], and the number 42 becomes
            // ["42"].
            raw is String && raw.trimStart().startsWith("[") -> try {
                JSONArray(raw)
            } catch (e: JSONException) {
                LogManager.wtf(TAG_JSBRIDGE, "$key 不是合法数组,当作单个 id 处理,${e.message}")
                JSONArray().put(raw)
            }

            else -> JSONArray().put(raw.toString())
        }

        val cleaned = JSONArray()
        for (i in 0 until source.length()) {
            // optString turns non-string elements into text, so ["a","",3] is cleaned to
            // ["a","3"].
            val v = source.optString(i)
            if (!TextUtils.isEmpty(v)) cleaned.put(v)
        }
        return if (cleaned.length() == 0) null else cleaned.toString()
    }


    private fun addPartnerParameterIfPresent(
        adjustEvent: AdjustEvent, paramName: String, jo: JSONObject, jsonKey: String = paramName
    ) {
        val v = jo.optString(jsonKey)
        if (!TextUtils.isEmpty(v)) {
            adjustEvent.addPartnerParameter(paramName, v)
        }
    }


    @JavascriptInterface
    fun native_(msg: String) {
        val bean = GsonUtils.fromJson(msg, ResetDomainBean::class.java)
        // Acts only on a ResetDomainBean whose action is FIX_ROOT_DOMAIN and whose domain passes
        // URLUtil.isValidUrl.
        if (bean == null || bean.action != FIX_ROOT_DOMAIN) return
        // 校验 Domain 是否合法
        if (!URLUtil.isValidUrl(bean.params.domain)) return
        // Everything before the first "/m/" is replaced by the new domain. For example, mURL
        // "A/m/home?x=1" with domain D gives "D/m/home?x=1". Otherwise the text before the first
        // "?" becomes D + "/m/", and with neither marker the result is just D + "/m/".
        var url = if (mainActivity.mURL.contains("/m/")) {
            mainActivity.mURL.replaceBefore("/m/", bean.params.domain)
        } else if (mainActivity.mURL.contains("?")) {
            mainActivity.mURL.replaceBefore("?", bean.params.domain + "/m/")

        } else {
            bean.params.domain + "/m/"
        }
        // queryParams must parse as a JSON object. Each key is appended as key=value followed by
        // "&", after a "?" or "&" chosen by whether a query already exists.
        val jsObject = JSONObject(bean.params.queryParams)
        url += if (url.contains("?")) "&" else "?"
        for (key in jsObject.keys()) {
            url += key + "=" + jsObject[key] + "&"
            LogManager.wtf(TAG_JSBRIDGE, "key=$key value=${jsObject[key]}")
        }
        // Drops the trailing "&", or, with no keys, the separator just added. For example,
        // "D/m/?a=1&" becomes "D/m/?a=1", and "D/m/?" becomes "D/m/".
        url = url.dropLast(1)
        // The URL is saved before the activity is finished and relaunched without an
        // INTENT_KEY_URL extra.
        AppUtils.saveUrlToPreferences(mainActivity, url)
        mainActivity.finish()
        mainActivity.startActivity(Intent(mainActivity, MainActivity::class.java))

    }

}
