/*
 * Tears down the WebView and its bridge when the effect is disposed. The bridge is shut down, the
 * CibeAndroid interface removed, loading stopped and the view destroyed, then both holders are set
 * to null.
 */
package com.example.cibeia

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CibeWebViewDispose(
    private val bridgeRef: MutableState<MobileProjectBridge?>,
    private val webViewRef: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        readMobileBridge(bridgeRef)?.shutdown()
        readWebView(webViewRef)?.removeJavascriptInterface("CibeAndroid")
        readWebView(webViewRef)?.stopLoading()
        readWebView(webViewRef)?.destroy()
        writeMobileBridge(bridgeRef, null)
        writeWebView(webViewRef, null)
    }
}
