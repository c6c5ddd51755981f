/*
 * Stand-in for the NAS itself, a server that can't be had here: its web API, sign-in service and
 * chat service, on loopback over HTTP and HTTPS (a self-signed certificate made at start-up), with
 * in-memory state seeded from stubs/nas-seed.json. The tests and the start command run it
 * in-process; `main` runs it alone (README).
 */
package standin.nas

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A web-API failure: answered as `{"success": false, "error": {"code": code}}`. */
class WebError(val code: Int) : Exception("web API error $code")

/** One API the info query lists. */
class ApiEntry(val maxVersion: Int, val minVersion: Int, val path: String, val requestFormat: String = "JSON")

/** One web-API request: its parameters (form body and query string) and cookies. */
class WebCall(val server: NasServer, val exchange: HttpExchange, val params: Map<String, String>) {
    val api get() = param("api")
    val version get() = param("version").toIntOrNull() ?: 1
    val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }.map { it.trim().split("=", limit = 2) }
        .filter { it.size == 2 }.associate { it[0] to it[1] }

    /** A parameter's text; the client sends strings in JSON quotes unless marked otherwise. */
    fun param(name: String): String = optParam(name) ?: throw WebError(WebApi.ERR_PARAM)

    fun optParam(name: String): String? =
        params[name]?.let { if (it.length >= 2 && it.startsWith("\"") && it.endsWith("\"")) Gson().fromJson(it, String::class.java) else it }

    /** The signed-in user of this request's session, or error 119. */
    fun user(): NasUser {
        val sid = optParam("_sid") ?: cookies["id"] ?: throw WebError(WebApi.ERR_SID_NOT_FOUND)
        val session = server.state.sessions[sid] ?: throw WebError(WebApi.ERR_SID_NOT_FOUND)
        return server.state.user(session.account) ?: throw WebError(WebApi.ERR_SID_NOT_FOUND)
    }

    fun setCookie(name: String, value: String) =
        exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; HttpOnly")
}

object WebApi {
    const val ERR_UNKNOWN = 100
    const val ERR_PARAM = 101
    const val ERR_NO_API = 102
    const val ERR_NO_METHOD = 103
    const val ERR_VERSION = 104
    const val ERR_PERMISSION = 105
    const val ERR_SESSION_TIMEOUT = 106
    const val ERR_SID_NOT_FOUND = 119
}

class NasServer(val state: NasState = NasState.seed()) {
    val apis = linkedMapOf<String, ApiEntry>()
    private val methods = HashMap<String, (WebCall) -> Any?>()
    private val pages = HashMap<String, (HttpExchange) -> Unit>()
    private val gson = Gson()
    val certificate: HeldCertificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    val httpPort get() = http!!.address.port
    val httpsPort get() = https!!.address.port

    init {
        api("SYNO.API.Info", "query.cgi", 1, 1)
        method("SYNO.API.Info", "query") { call ->
            val query = call.param("query")
            if (query == "all") apis else apis.filterKeys { it in query.split(",") }
        }
        KeyApis.register(this)
        AuthApis.register(this)
        ChatApis.register(this)
        ImageApis.register(this)
        PushApis.register(this)
        RelayApis.register(this)
    }

    fun api(name: String, path: String, minVersion: Int, maxVersion: Int) {
        apis[name] = ApiEntry(maxVersion, minVersion, path)
    }

    fun method(api: String, method: String, handler: (WebCall) -> Any?) {
        methods["$api/$method"] = handler
    }

    /** A plain page outside the web API, e.g. the sign-in service's authorize page. */
    fun page(path: String, handler: (HttpExchange) -> Unit) {
        pages[path] = handler
    }

    /** Starts on loopback; the ports come from the `nas.httpPort`/`nas.httpsPort` settings. */
    fun start(httpPort: Int = setting("nas.httpPort", 15000), httpsPort: Int = setting("nas.httpsPort", 15001)): NasServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0).apply { serve(this) }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", httpsPort), 0).apply {
            val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
            httpsConfigurator = HttpsConfigurator(tls.sslContext())
            serve(this)
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        https?.stop(0)
    }

    private fun serve(server: HttpServer) {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        pages[path]?.let { return it(exchange) }
        if (!path.startsWith("/webapi/")) return respond(exchange, 404, "text/plain", "not found")
        val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val call = WebCall(this, exchange, params)
        val answer = JsonObject()
        try {
            val entry = apis[call.optParam("api")] ?: throw WebError(WebApi.ERR_NO_API)
            if (call.version !in entry.minVersion..entry.maxVersion) throw WebError(WebApi.ERR_VERSION)
            val handler = methods["${call.api}/${call.optParam("method")}"] ?: throw WebError(WebApi.ERR_NO_METHOD)
            val data = synchronized(state) { handler(call) }
            if (data is ByteArray) return respond(exchange, 200, "image/png", data)
            answer.addProperty("success", true)
            if (data != null && data != Unit) answer.add("data", gson.toJsonTree(data))
        } catch (e: WebError) {
            answer.addProperty("success", false)
            answer.add("error", JsonObject().apply { addProperty("code", e.code) })
        }
        respond(exchange, 200, "application/json", gson.toJson(answer))
    }

    fun respond(exchange: HttpExchange, status: Int, type: String, body: String) = respond(exchange, status, type, body.toByteArray())

    fun respond(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
            .map { it.split("=", limit = 2) }
            .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

        fun setting(name: String, default: Int): Int =
            (System.getProperty(name) ?: System.getenv(name.replace('.', '_').uppercase()))?.toInt() ?: default

        /** Runs the stand-in alone until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = NasServer().start()
            println("Stand-in NAS on http://127.0.0.1:${server.httpPort} and https://127.0.0.1:${server.httpsPort}")
            Thread.currentThread().join()
        }
    }
}
