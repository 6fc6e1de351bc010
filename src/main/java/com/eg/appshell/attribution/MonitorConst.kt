/*
 * Holds the monitor action name, the login event name and two result status codes.
 */
package com.eg.appshell.attribution

object MonitorConst {
    const val ACTION_MONITOR = "ACTION_MONITOR"

    const val EVENT_LOGIN = "login"             //玩家登录

    //业务返回的结果statusCode

    const val CODE_AF = "AF"
    const val CODE_AD = "AD"
}
