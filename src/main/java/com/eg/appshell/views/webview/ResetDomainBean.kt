/*
 * The root-domain fix that the page sends to JsBridge.native_: the action, and the new domain with
 * the query values to append.
 */
package com.eg.appshell.views.webview

class ResetDomainBean(
    var action: String,
    var params: Params
) {
    class Params(
        var domain: String,
        var queryParams: Map<String, String>
    )
}
