/*
 * A serializable message that pairs an action and an event id with Params describing an event, its
 * account, an optional URL and untyped values.
 */
package com.eg.appshell.attribution

import java.io.Serializable

class MonitorBean(
    var action: String,         //指令
    var params: Params,
    var eventid: String
) : Serializable {
    data class Params(
        var name: String,
        var eventName: String,          //事件名
        var account: String,            //用户编号
        var url: String?,               //用户传过来的链接
        var eventValues: Any
    )
}
