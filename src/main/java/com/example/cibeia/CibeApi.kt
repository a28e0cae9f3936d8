/*
 * Sends JSON POST requests below the typed server address. login returns the normalized base
 * address, the cookie's name=value pair and the user's name; approveQr sends a QR code's id and
 * secret with that cookie. Both go through post, which does the blocking work on the IO dispatcher
 * and turns any non-2xx status into an IOException.
 */
package com.example.cibeia

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's server: JSON over HTTP below the address typed on the login screen. Each call runs off
 * the main thread and throws with the server's message when the server refuses it.
 */
object CibeApi {
    suspend fun login(serverUrl: String, email: String, password: String): LoginResult {
        val base = serverUrl.trim().trimEnd('/')
        val body = JSONObject().put("email", email).put("password", password)
        val (setCookie, answer) = post("$base/api/login", null, body)
        // Keeps only the part before the first ';': "cibe_session=abc; Path=/; HttpOnly" gives
        // "cibe_session=abc". A missing header gives an empty cookie, and a missing "name" gives
        // an empty name.
        return LoginResult(base, setCookie?.substringBefore(';').orEmpty(), answer.optString("name"))
    }

    suspend fun approveQr(serverUrl: String, cookie: String, id: String, secret: String) {
        val body = JSONObject().put("id", id).put("secret", secret)
        // The answer is ignored; success is just the absence of an exception.
        post("${serverUrl.trim().trimEnd('/')}/api/qr/approve", cookie, body)
    }

    private suspend fun post(url: String, cookie: String?, body: JSONObject): Pair<String?, JSONObject> =
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                cookie?.let { connection.setRequestProperty("Cookie", it) }
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // From 400 upward the body comes from the error stream, which can be null; that
                // case, like an empty body, gives empty text.
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // An empty or non-JSON body becomes an empty object, so the status check below
                // still runs.
                val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                // A 401 with {"error":"X"} throws X, and a 502 with an HTML page throws "HTTP
                // 502". A 3xx status is read from the input stream but still throws.
                if (status !in 200..299) throw IOException(answer.optString("error").ifBlank { "HTTP $status" })
                connection.getHeaderField("Set-Cookie") to answer
            } finally {
                connection.disconnect()
            }
        }
}
