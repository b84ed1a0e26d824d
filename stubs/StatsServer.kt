// Stand-in for the library's stats server: the JDK's HTTP server on 127.0.0.1 at a free port, set
// as the app's SERVER_URL. It answers the config request with its operator's switch and takes
// batches of events, keeping both per apid for its caller to read. Compiled with the tests and the example only.
package stubs

import android.app.Application
import android.os.Bundle
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class StatsServer(app: Application, @Volatile var active: Boolean) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Per apid, the parameters of each config request. */
    val configRequests = ConcurrentHashMap<String, MutableList<Map<String, String>>>()

    /** Per apid, the events of every batch received, in order. */
    val events = ConcurrentHashMap<String, MutableList<JSONObject>>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/config") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            configRequests.getOrPut(params["apid"].orEmpty()) { CopyOnWriteArrayList() }.add(params)
            answer(exchange, 200, JSONObject().put("active", active).toString())
        }
        server.createContext("/stats") { exchange ->
            try {
                val batch = JSONObject(exchange.requestBody.reader().readText())
                val received = batch.getJSONArray("events")
                val list = events.getOrPut(batch.optString("apid")) { CopyOnWriteArrayList() }
                for (i in 0 until received.length()) list.add(received.getJSONObject(i))
                answer(exchange, 200, "{}")
            } catch (e: JSONException) {
                answer(exchange, 400, JSONObject().put("error", e.message).toString())
            }
        }
        server.start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.pelririx.android.stats.SERVER_URL", url) }
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
