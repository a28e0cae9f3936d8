// Stand-in for the app's server, which can't be had here: serves CibeApi's login and QR approval on
// loopback, below a path like the real address has, and checks every request against the users,
// sessions and pending QR codes it keeps. Compiled with the tests only.
package com.example.cibeia

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CibeServerStub(port: Int = 0, private val prefix: String = "/cibeIA") {
    private class User(val password: String, val name: String)
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val pendingQr = ConcurrentHashMap<String, String>()
    val approvedQr: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}$prefix"

    init {
        server.createContext("$prefix/api/login") { exchange -> answer(exchange) { login(exchange, it) } }
        server.createContext("$prefix/api/qr/approve") { exchange -> answer(exchange) { approve(exchange, it) } }
        server.start()
    }

    fun addUser(email: String, password: String, name: String) { users[email] = User(password, name) }

    /** The other screen's side: a QR code waiting for a logged-in phone to approve it. */
    fun addQr(id: String, secret: String) { pendingQr[id] = secret }

    fun stop() = server.stop(0)

    private fun login(exchange: HttpExchange, body: JSONObject): JSONObject {
        val email = body.optString("email")
        val user = users[email]?.takeIf { it.password == body.optString("password") }
            ?: throw Refusal(401, "E-mail ou senha inválidos.")
        val token = UUID.randomUUID().toString()
        sessions[token] = email
        exchange.responseHeaders.add("Set-Cookie", "cibe_session=$token; Path=/; HttpOnly")
        return JSONObject().put("name", user.name)
    }

    private fun approve(exchange: HttpExchange, body: JSONObject): JSONObject {
        val token = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("cibe_session=") }?.substringAfter('=')
        if (token == null || !sessions.containsKey(token)) throw Refusal(401, "Sessão expirada. Entre novamente.")
        val id = body.optString("id")
        val secret = pendingQr[id] ?: throw Refusal(404, "Código de login não encontrado.")
        if (secret != body.optString("secret")) throw Refusal(403, "Chave de segurança inválida.")
        pendingQr.remove(id)
        approvedQr += id
        return JSONObject().put("ok", true)
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> JSONObject) {
        val (status, json) = try {
            if (exchange.requestMethod != "POST") throw Refusal(405, "Método não permitido.")
            200 to handle(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
