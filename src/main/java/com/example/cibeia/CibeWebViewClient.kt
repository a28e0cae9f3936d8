/*
 * Drives a WebView for the Cibe site. Navigation to trusted URLs stays inside the view, and other
 * links are offered to an external app. Page progress and main-frame failures are mirrored into
 * Compose loading and error states. A page start sets loading and clears any earlier error, while
 * a finish or failure turns loading off and failures also set an error message.
 */
package com.example.cibeia

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class CibeWebViewClient(
    private val pageUrl: String,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is left for the WebView to load.
        val url = request?.url?.toString() ?: return false
        if (isTrustedCibeUrl(url, pageUrl)) return false
        // Links outside the trusted site are handed to an external app
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (_: Exception) {
            true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        setLoading(loading, true)
        setLoadError(loadError, "")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        setLoading(loading, false)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame != true) return
        setLoading(loading, false)
        setLoadError(loadError, "Falha de conexão: ${error?.description ?: "verifique sua internet"}.")
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // Only main-frame responses with status 400 or above count; a missing response reads as 0
        // and is ignored.
        if (request?.isForMainFrame != true || (errorResponse?.statusCode ?: 0) < 400) return
        setLoading(loading, false)
        setLoadError(loadError, "O servidor respondeu com erro ${errorResponse?.statusCode}.")
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The load is cancelled instead of proceeding past the certificate error.
        handler?.cancel()
        setLoading(loading, false)
        setLoadError(loadError, "A conexão segura do servidor não pôde ser confirmada.")
    }
}
