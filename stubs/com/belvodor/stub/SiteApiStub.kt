package com.belvodor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** Stand-in for the site's driver API (server not here): its four endpoints on 127.0.0.1, state in memory. */
class SiteApiStub(port: Int) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = mutableMapOf<String, Int>()
    private val tokens = mutableMapOf<String, Int>()
    private val inboxes = mutableMapOf<Int, MutableList<JSONObject>>()
    private var nextItemId = 1
    val tokenRequests = AtomicInteger()
    val positions = mutableMapOf<Int, Map<String, String>>()

    init {
        server.createContext("/api/token.php") { exchange ->
            tokenRequests.incrementAndGet()
            val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            val driver = synchronized(this) { cookies.firstNotNullOfOrNull { sessions[it] } }
            val token = UUID.randomUUID().toString()
            if (driver != null) synchronized(this) { tokens[token] = driver }
            reply(exchange, if (driver == null) 401 else 200, JSONObject().put("ok", driver != null).put("token", driver?.let { token }))
        }
        authorized("/api/driver_inbox.php") { driver, _ -> put("items", JSONArray(inbox(driver))) }
        authorized("/api/driver_ack.php") { driver, form -> inboxes[driver]?.removeAll { it.getString("id") == form["id"] } }
        authorized("/api/driver_location_ping.php") { driver, form -> positions[driver] = form }
        server.start()
    }

    /** Logs a driver in as the site's login would; returns the session cookie it sets. */
    @Synchronized
    fun login(driverId: Int) = "PHPSESSID=${UUID.randomUUID()}".also { sessions[it] = driverId }

    @Synchronized
    fun addTrip(driverId: Int, tripId: Int, title: String, body: String) {
        inboxes.getOrPut(driverId) { mutableListOf() }.add(
            JSONObject().put("id", nextItemId++).put("trip_id", tripId).put("title", title).put("body", body)
                .put("url", "/driver_requests.php?trip_id=$tripId")
        )
    }

    @Synchronized
    fun inbox(driverId: Int) = inboxes[driverId].orEmpty().toList()

    override fun close() = server.stop(0)

    private fun authorized(path: String, answer: JSONObject.(Int, Map<String, String>) -> Unit) =
        server.createContext(path) { exchange ->
            val form = exchange.requestBody.bufferedReader().readText().split("&").filter { "=" in it }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val json = JSONObject()
            val driver = synchronized(this) {
                tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                    ?.also { json.answer(it, form) }
            }
            reply(exchange, if (driver == null) 401 else 200, json.put("ok", driver != null))
        }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
