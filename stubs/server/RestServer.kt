// Stand-in for the app's REST server (which can't be had here): a small working replacement on
// 127.0.0.1, built on the JDK's HTTP server and Gson. It keeps accounts in memory (a taken phone and
// a wrong password are refused, a login issues a token) and names its newest release from
// <dataDir>/latest.json, serving the release file from <dataDir>/files/.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RestServer(private val dataDir: File = File("stubs/server/data")) {
    private data class Account(val id: String, val name: String, val phone: String, val password: String)

    private val gson = Gson()
    private val accounts = ConcurrentHashMap<String, Account>()
    private var server: HttpServer? = null
    lateinit var baseUrl: String
        private set

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/api/auth/register") { ex -> handle(ex) { register(body(ex)) } }
        s.createContext("/api/auth/login") { ex -> handle(ex) { login(body(ex)) } }
        s.createContext("/api/app/latest") { ex -> handle(ex) { latest() } }
        s.createContext("/files/") { ex -> sendFile(ex) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() { server?.stop(0); server = null }

    private fun body(ex: HttpExchange): JsonObject =
        gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java) ?: JsonObject()

    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun result(code: Int, message: String?, data: Any?) =
        mapOf("code" to code, "message" to message, "data" to data)

    private fun user(a: Account, token: String?) =
        mapOf("id" to a.id, "name" to a.name, "phone" to a.phone, "token" to token)

    private fun register(req: JsonObject): Map<String, Any?> {
        val name = req.str("name"); val phone = req.str("phone"); val password = req.str("password")
        if (name.isBlank() || phone.isBlank() || password.isBlank()) return result(1, "invalid", null)
        val account = Account(UUID.randomUUID().toString(), name, phone, password)
        if (accounts.putIfAbsent(phone, account) != null) return result(1, "exists", null)
        return result(0, "ok", user(account, null))
    }

    private fun login(req: JsonObject): Map<String, Any?> {
        val a = accounts[req.str("phone")]
        if (a == null || a.password != req.str("password")) return result(1, "not_found", null)
        return result(0, "ok", user(a, UUID.randomUUID().toString()))
    }

    private fun latest(): Map<String, Any?> {
        val info = gson.fromJson(File(dataDir, "latest.json").readText(), JsonObject::class.java)
        // The file names the release file; clients get a full address on this server.
        info.addProperty("downloadUrl", "$baseUrl/files/${info.str("file")}")
        info.remove("file")
        return result(0, "ok", info)
    }

    private fun handle(ex: HttpExchange, answer: () -> Any) {
        val bytes = gson.toJson(answer()).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(ex: HttpExchange) {
        val f = File(File(dataDir, "files"), ex.requestURI.path.substringAfterLast('/'))
        if (!f.isFile) { ex.sendResponseHeaders(404, -1); ex.close(); return }
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
    }
}
