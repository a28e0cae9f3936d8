package com.example.cibeia

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CibeWebViewDispose(
    private val mobileBridgeDelegate: MutableState<MobileProjectBridge?>,
    private val webViewDelegate: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        val bridge = readMobileBridge(mobileBridgeDelegate)
        bridge?.shutdown()
        val webView = readWebView(webViewDelegate)
        // The interface is removed before destroy so the page can no longer call into the bridge
        // during teardown.
        webView?.removeJavascriptInterface("CibeAndroid")
        readWebView(webViewDelegate)?.stopLoading()
        readWebView(webViewDelegate)?.destroy()
        // Clearing state stops later reads from reaching the destroyed WebView or the shut-down
        // bridge.
        writeMobileBridge(mobileBridgeDelegate, null)
        writeWebView(webViewDelegate, null)
    }
}
