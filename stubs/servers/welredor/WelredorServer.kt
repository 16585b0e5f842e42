// Stand-in for the Welredor analytics server that the Welredor SDK (com.welredor.android) calls:
// configuration, the workspace script (stubs/data/welredor/script.js), identify, a user's events,
// posted events, alias properties and error reports, kept in memory. Run in-process (start/stop)
// or with main [port]; the SDK finds it through the manifest's com.welredor.android.BASE_URL.
package servers.welredor

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class WelredorServer @JvmOverloads constructor(private val script: File = File("stubs/data/welredor/script.js")) {

    private val gson = Gson()
    private var server: HttpServer? = null

    /** Every request as "METHOD /path", in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The limits sent to the SDK. */
    val config = JsonObject().apply {
        addProperty("eventsCacheSizeLimit", 1000)
        addProperty("errorQuotaLimit", 5)
        addProperty("errorQuotaPeriodInSeconds", 3600)
    }

    /** "tag:identity" to the id of the user known by that alias. */
    val aliasOwners = ConcurrentHashMap<String, String>()

    /** User id to the user's properties. */
    val users = ConcurrentHashMap<String, JsonObject>()

    /** Event id to event (id, userId, sessionId, viewId, name, time, properties; imported if so). */
    val events = ConcurrentHashMap<String, JsonObject>()

    val errors: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** Path prefix to the status answered instead, until removed; 0 drops the connection. */
    val failures = ConcurrentHashMap<String, Int>()

    fun start(port: Int) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests += "$method $path"
        val failure = failures.entries.firstOrNull { path.startsWith(it.key) }?.value
        if (failure == 0) return
        if (failure != null) return exchange.send(failure, error(failure, "Failing on request"))
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = Regex("/users/([^/]+)/(events|properties)").matchEntire(path)?.groupValues
        when {
            method == "GET" && path == "/config" -> exchange.send(200, config)
            method == "GET" && path == "/script" -> exchange.send(200, script.readText(), "text/javascript")
            method == "POST" && path == "/identify" -> exchange.send(200, identify(JsonParser.parseString(body).asJsonObject))
            method == "GET" && user?.get(2) == "events" -> {
                val since = query["since"]?.toLong() ?: Long.MIN_VALUE
                val ignoreImported = query["ignoreImported"] == "true"
                val found = events.values
                    .filter { it["userId"].asString == user[1] && it["time"].asLong > since }
                    .filterNot { ignoreImported && it["imported"]?.asBoolean == true }
                    .sortedBy { it["time"].asLong }
                exchange.send(200, JsonArray().apply { found.forEach(::add) })
            }
            method == "POST" && user?.get(2) == "properties" -> {
                val properties = users[user[1]] ?: return exchange.send(404, error(404, "Unknown user ${user[1]}"))
                JsonParser.parseString(body).asJsonObject["properties"]?.asJsonObject?.entrySet()
                    ?.forEach { (key, value) -> properties.add(key, value) }
                exchange.send(200, JsonObject().apply { addProperty("id", user[1]); add("properties", properties) })
            }
            method == "POST" && path == "/events" -> {
                JsonParser.parseString(body).asJsonArray.forEach { events[it.asJsonObject["id"].asString] = it.asJsonObject }
                exchange.send(204, null)
            }
            method == "POST" && path == "/errors" -> {
                errors += JsonParser.parseString(body).asJsonObject
                exchange.send(202, null)
            }
            else -> exchange.send(404, error(404, "No such call: $method $path"))
        }
    }

    /**
     * The user is the one already known by any of the aliases, else the one the SDK names; all
     * the aliases are then known as that user's.
     */
    private fun identify(body: JsonObject): JsonObject {
        val aliases = body["aliases"].asJsonArray.map { it.asJsonObject["tag"].asString + ":" + it.asJsonObject["identity"].asString }
        val id = aliases.firstNotNullOfOrNull { aliasOwners[it] } ?: body["userId"].asString
        aliases.forEach { aliasOwners[it] = id }
        users.putIfAbsent(id, JsonObject())
        return JsonObject().apply { addProperty("id", id) }
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun HttpExchange.send(status: Int, body: Any?, type: String = "application/json") {
        val bytes = when (body) {
            null -> null
            is JsonElement -> gson.toJson(body).toByteArray()
            else -> body.toString().toByteArray()
        }
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8091
            WelredorServer().start(port)
            println("Welredor server stand-in on http://127.0.0.1:$port/")
        }
    }
}
