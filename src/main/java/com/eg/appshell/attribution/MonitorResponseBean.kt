/*
 * A serializable reply to a monitor event, keyed by eventid; toString prints all three fields as
 * key=value pairs.
 */
package com.eg.appshell.attribution

import java.io.Serializable

class MonitorResponseBean(
    var eventid: String,
    var code: String,
    var desc: String,
) : Serializable {
    override fun toString(): String {
        return "eventid=$eventid,code=$code,desc=$desc"
    }
}
