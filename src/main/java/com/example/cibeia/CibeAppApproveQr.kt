/*
 * Checks that a scanned QR payload is a pairing code, approves it on the server with the current
 * session cookie, and reports success through the message state.
 */
package com.example.cibeia

import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun cibeAppApproveQr(
    payload: String,
    serverUrl: MutableState<String>,
    cookie: MutableState<String>,
    message: MutableState<String>,
) {
    val uri = Uri.parse(payload)
    require(uri.scheme == "cibeia" && uri.host == "pair") { "Este não é um QR Code da Cibe IA." }
    // A missing id or secret throws here, and the success message is only written if approveQr
    // returns without throwing.
    val id = uri.getQueryParameter("id") ?: error("Código sem identificador.")
    val secret = uri.getQueryParameter("secret") ?: error("Código sem chave de segurança.")
    CibeApi.approveQr(readServerUrl(serverUrl), readCookie(cookie), id, secret)
    writeMessage(message, "Login aprovado. A outra tela já pode entrar.")
}
