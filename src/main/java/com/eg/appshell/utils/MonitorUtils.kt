/*
 * Sends events to AppsFlyer and hands each result to monitorResponseLiveData, which init() passes
 * on to the page.
 */
package com.eg.appshell.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.eg.appshell.TAG
import com.eg.appshell.attribution.MonitorConst
import com.eg.appshell.attribution.MonitorResponseBean
import com.eg.appshell.views.logview.LogManager
import org.json.JSONObject

/**
 * Wraps AppsFlyer's logEvent so that every outcome, success or error, is posted as a
 * MonitorResponseBean tagged CODE_AF; whoever observes monitorResponseLiveData decides where it
 * goes.
 */
object MonitorUtils {
    /**
     * respond fills this with postValue, so it can be called from any thread; if several beans are
     * posted before the main thread runs, observers see only the latest.
     */
    val monitorResponseLiveData = MutableLiveData<MonitorResponseBean>()

    /**
     * eventid is not sent to AppsFlyer; it only goes into the answer bean, so the answer can be
     * tied back to the request.
     */
    fun afMonitor(context: Context, eventid: String, eventName: String, values: Map<String, Any?>) {
        LogManager.d(TAG, "AF event:$eventName $values")
        AppsFlyerLib.getInstance().logEvent(context, eventName, values, object : AppsFlyerRequestListener {
            override fun onSuccess() = respond(eventid, "success")

            // An error becomes the desc text: code 40 with desc "bad" gives "error 40: bad", and
            // the bean's code stays CODE_AF either way.
            override fun onError(code: Int, desc: String) = respond(eventid, "error $code: $desc")
        })
    }

    /** The JSON object's fields become the event's values. */
    fun afMonitor(context: Context, id: String, name: String, data: JSONObject) =
        afMonitor(context, id, name, data.keys().asSequence().associateWith { data.get(it) })

    private fun respond(eventid: String, desc: String) =
        monitorResponseLiveData.postValue(MonitorResponseBean(eventid, MonitorConst.CODE_AF, desc))
}
