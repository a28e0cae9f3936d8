package com.example.cibeia

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

// A URL is trusted when it has the page's scheme, host and port and lies below the page's path.
private fun isTrustedCibeUrl(targetUrl: String, pageUrl: String): Boolean {
    // Any parse failure counts as untrusted, so the link is handed to another app instead of
    // staying in the WebView.
    return try {
        val target = Uri.parse(targetUrl)
        val page = Uri.parse(pageUrl)
        val targetPort = when {
            target.port >= 0 -> target.port
            target.scheme == "https" -> 443
            else -> 80
        }
        val pagePort = when {
            page.port >= 0 -> page.port
            page.scheme == "https" -> 443
            else -> 80
        }
        // The trailing slash stops a sibling path from matching. With page path "/app", targets
        // under "/app/" pass but "/appx" does not.
        val pagePath = page.path.orEmpty().let { path -> if (path.endsWith('/')) path else "$path/" }
        target.scheme.equals(page.scheme, ignoreCase = true) &&
            target.host.equals(page.host, ignoreCase = true) &&
            targetPort == pagePort &&
            target.path.orEmpty().startsWith(pagePath)
    } catch (_: Exception) {
        false
    }
}

@Composable
fun CibeApp(onScanQr: ((Result<String>) -> Unit) -> Unit) {
    val context = LocalContext.current
    val store = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    var serverUrl by remember { mutableStateOf(store.getServerUrl()) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var userName by remember { mutableStateOf(store.getUserName()) }
    var cookie by remember { mutableStateOf(store.getCookie()) }
    // A stored cookie alone decides the start screen. It is not checked against the server here.
    var screen by remember { mutableStateOf(if (cookie.isBlank()) Screen.LOGIN else Screen.HOME) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // The web screen replaces this whole layout, and the early return skips everything below.
    // Going back only switches the screen, so the session stays.
    if (screen == Screen.WEB) {
        CibeWebView(
            serverUrl = serverUrl,
            cookie = cookie,
            onBack = { screen = Screen.HOME }
        )
        return
    }

    // A second tap while an action runs is ignored. The finally block clears busy even when the
    // action throws, so the buttons re-enable after errors.
    fun runAction(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        // Clearing the message first keeps an old error from showing next to a new action's
        // result.
        message = ""
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // The exception text is shown as is. The fixed text is used only when the
                // exception has no message.
                message = e.message ?: "Não foi possível concluir a operação."
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Cibe IA",
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            text = "Assistente de projetos e acesso por QR Code",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(24.dp))
        if (screen == Screen.LOGIN) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Entrar", style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        label = { Text("Servidor") },
                        supportingText = { Text("Endereço do servidor da Cibe IA") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text("Usuário") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Senha") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        enabled = !busy && username.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            runAction {
                                // The session is saved and the state is switched only after login
                                // returns. A thrown error leaves the login form and its fields as
                                // they were.
                                val session = CibeClient(serverUrl).login(username, password)
                                store.save(serverUrl, session)
                                // A session without a cookie becomes an empty string, which would
                                // show the login screen on the next start.
                                cookie = session.cookie.orEmpty()
                                userName = session.userName
                                screen = Screen.HOME
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Entrar") }
                }
            }
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Olá, $userName", style = MaterialTheme.typography.titleLarge)
                    Text("Este celular pode aprovar o login de uma tela que esteja exibindo o QR Code.")
                    Button(
                        enabled = !busy,
                        onClick = {
                            onScanQr { result ->
                                result.onSuccess { raw ->
                                    runAction {
                                        // The raw scanned text is sent with the current cookie.
                                        // The success message is set only if confirmQr returns
                                        // without throwing.
                                        CibeClient(serverUrl).confirmQr(cookie, raw)
                                        message = "Login da outra tela aprovado."
                                    }
                                }
                                // A failed or cancelled scan sets the message directly, without
                                // going through runAction, so busy is not touched.
                                result.onFailure {
                                    message = it.message ?: "Leitura cancelada."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Aprovar QR de outra tela") }
                    OutlinedButton(
                        onClick = { screen = Screen.WEB },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Abrir Cibe IA completa") }
                    // Stored data is cleared before the in-memory fields are reset, so nothing of
                    // the old session is left either in storage or in state.
                    OutlinedButton(
                        onClick = {
                            store.clear()
                            cookie = ""
                            userName = ""
                            screen = Screen.LOGIN
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Sair") }
                }
            }
        }
        if (busy) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
        if (message.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(message, color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(20.dp))
        Text("API developed by Sam Carter · Personalizado por Alex Duarte", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CibeWebView(serverUrl: String, cookie: String, onBack: () -> Unit) {
    val baseUrl = serverUrl.trimEnd('/') + "/"
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val bridgeRef = remember { mutableStateOf<MobileProjectBridge?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf("") }

    // The picker result goes to whichever bridge is current. If the screen was disposed meanwhile,
    // bridgeRef is null and the result is dropped.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        bridgeRef.value?.onTreeSelected(tree)
    }

    DisposableEffect(Unit) {
        // The bridge is released before the WebView it was built around. Both references are
        // nulled so the retry button and folder results find nothing after disposal.
        onDispose {
            bridgeRef.value?.destroy()
            bridgeRef.value = null
            webViewRef.value?.destroy()
            webViewRef.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(onClick = onBack) { Text("Voltar") }
        }
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (loadError.value.isNotBlank()) {
            Card(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Não foi possível abrir a Cibe IA", style = MaterialTheme.typography.titleMedium)
                    Text(loadError.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(
                        onClick = {
                            webViewRef.value?.let { webView ->
                                loadPage(cookie, baseUrl, loading, loadError, webView)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Tentar novamente") }
                }
            }
        }
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.rgb(7, 7, 12))
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadsImagesAutomatically = true
                    // With no cache, each load fetches the page from the server. loadPage also
                    // adds a "Cache-Control: no-cache" header.
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    webChromeClient = WebChromeClient()
                    // The cast assumes this composable is hosted directly in an Activity context.
                    val activity = context as Activity
                    val bridge = MobileProjectBridge(
                        activity,
                        this,
                        { folderLauncher.launch(null) }
                    )
                    // The bridge is registered before loadPage at the end of this factory, so the
                    // interface is present from the first page load.
                    addJavascriptInterface(bridge, "CibeAndroid")
                    bridgeRef.value = bridge
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // Returning false lets the WebView load trusted URLs itself. Returning
                            // true below cancels the navigation inside the WebView.
                            if (isTrustedCibeUrl(request.url.toString(), baseUrl)) return false
                            // Links outside the Cibe IA area are handed to another app
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                            return true
                        }

                        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                            // A new navigation clears any earlier error, so the card disappears
                            // once a retry starts.
                            loading.value = true
                            loadError.value = ""
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            loading.value = false
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Only main-frame failures show the error card. A failed image or
                            // script inside a loaded page leaves the page visible.
                            if (request.isForMainFrame) {
                                loading.value = false
                                loadError.value = error.description.toString().ifBlank {
                                    "Verifique a conexão com o servidor e tente novamente."
                                }
                            }
                        }
                    }
                    webViewRef.value = this
                    loadPage(cookie, baseUrl, loading, loadError, this)
                }
            }
        )
    }
}

private fun loadPage(
    cookie: String,
    baseUrl: String,
    loading: MutableState<Boolean>,
    loadError: MutableState<String>,
    webView: WebView
) {
    loading.value = true
    loadError.value = ""
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    cookieManager.setAcceptThirdPartyCookies(webView, true)
    // The load is posted to the WebView's queue, so it runs there even when called from the cookie
    // callback.
    val load = { webView.post { webView.loadUrl(baseUrl, mapOf("Cache-Control" to "no-cache")) } }
    // Without a stored session there is nothing to set, so the page loads straight away.
    if (cookie.isBlank()) {
        load()
        return
    }
    // The cookie is set asynchronously. The page loads only after the callback reports success, so
    // the first request already carries the session.
    cookieManager.setCookie(baseUrl, cookie) { success ->
        if (success) {
            // flush writes the cookie to persistent storage before the page request goes out.
            cookieManager.flush()
            load()
        } else {
            // On failure nothing is loaded. The error card's retry button runs this whole sequence
            // again.
            loading.value = false
            loadError.value = "Não foi possível preparar sua sessão. Volte e entre novamente."
        }
    }
}
