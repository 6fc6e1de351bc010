/*
 * Stand-in for the web site that R.string.host names, which can't be had here: the JDK's HTTP
 * server answers every path on each of the host string's ports with a plain page.
 */
package site

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL

object WebSite {
    /** Serves the ports of the host string's domains ("d1;d2?params"), or only those at [only]. */
    fun start(host: String, only: Set<Int>? = null): List<HttpServer> =
        host.substringBefore("?").split(";").map { URL(it).port }
            .filter { only == null || it in only }
            .map { port ->
                HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                    createContext("/") { exchange ->
                        val page = "<html><body>App shell page</body></html>".toByteArray()
                        exchange.responseHeaders.add("Content-Type", "text/html")
                        exchange.sendResponseHeaders(200, page.size.toLong())
                        exchange.responseBody.use { it.write(page) }
                    }
                    start()
                }
            }
}
