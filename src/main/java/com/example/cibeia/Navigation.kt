/*
 * Builds the app's Compose UI: a login card, a home card with QR approval, web and logout actions,
 * and a full-screen WebView of the server. CibeApp keeps the session in remembered MutableStates
 * seeded from SessionStore. It passes the state objects themselves to cibeAppLogin and
 * cibeAppApproveQr, which can use the plain read and write helpers at the end of the file. Setting
 * the screen to WEB makes CibeApp return early and render CibeWebView instead. CibeWebView builds
 * the WebView once, attaches a JavaScript bridge and a folder picker, and loadPage installs the
 * session cookie before loading the base URL.
 */
package com.example.cibeia

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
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
fun isTrustedCibeUrl(targetUrl: String, pageUrl: String): Boolean {
    // Any exception thrown while parsing or comparing turns into false instead of reaching the
    // caller.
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
        // The trailing slash makes the prefix test match whole path segments. Page "/app" becomes
        // "/app/", so "/app/chat" passes while "/application" and "/app" itself fail. An empty
        // page path becomes "/", which admits every path on that scheme, host and port.
        val pagePath = page.path.orEmpty().let { path -> if (path.endsWith('/')) path else "$path/" }
        // Scheme and host are compared without regard to case, but the path comparison is
        // case-sensitive.
        target.scheme.equals(page.scheme, ignoreCase = true) &&
            target.host.equals(page.host, ignoreCase = true) &&
            targetPort == pagePort &&
            target.path.orEmpty().startsWith(pagePath)
    } catch (_: Exception) {
        false
    }
}

/**
 * The caller's onScanQr starts a scan and later calls the given callback with the scanned text or
 * a failure.
 */
@Composable
fun CibeApp(onScanQr: ((Result<String>) -> Unit) -> Unit) {
    val context = LocalContext.current
    // The store is created once per composition, and its saved server URL, user name and cookie
    // seed the states below.
    val store = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    // The states are kept as objects, not only as delegated vars, so they can be handed to the
    // login and QR functions. Anything those functions write shows up here on recomposition.
    val serverUrlState = remember { mutableStateOf(store.serverUrl) }
    val emailState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val userNameState = remember { mutableStateOf(store.userName) }
    val cookieState = remember { mutableStateOf(store.cookie) }
    var serverUrl by serverUrlState
    var email by emailState
    var password by passwordState
    var userName by userNameState
    var cookie by cookieState
    // Because of remember, the start screen is chosen only on first composition: HOME when a
    // cookie is stored, LOGIN when it is blank.
    val screenState = remember { mutableStateOf(if (cookie.isBlank()) Screen.LOGIN else Screen.HOME) }
    var screen by screenState
    var busy by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    // The web screen replaces the whole UI and returns before runAction and the Column exist. Its
    // back action only sets the screen to HOME.
    if (screen == Screen.WEB) {
        CibeWebView(
            serverUrl = serverUrl,
            cookie = cookie,
            onBack = { screen = Screen.HOME }
        )
        return
    }

    // The busy flag allows one action at a time, and a second call while one runs is ignored. Any
    // exception's message is shown, with a Portuguese fallback when it has none, and finally
    // clears busy even after a failure.
    fun runAction(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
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
        // Only LOGIN or HOME can reach this point, because WEB has already returned above.
        if (screen == Screen.LOGIN) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Entrar", style = MaterialTheme.typography.titleLarge)
                    // Edits write straight into serverUrlState, the same object cibeAppLogin
                    // receives.
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        label = ComposableSingletons.NavigationKt.serverLabel,
                        supportingText = ComposableSingletons.NavigationKt.serverHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = ComposableSingletons.NavigationKt.emailLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ComposableSingletons.NavigationKt.passwordLabel,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The button is enabled only when idle and both email and password are
                    // non-blank. The server URL is not checked here.
                    Button(
                        enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            runAction {
                                // All seven states are passed, including screenState, so whatever
                                // the login writes to the screen state takes effect here.
                                cibeAppLogin(store, serverUrlState, emailState, passwordState, cookieState, userNameState, screenState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.NavigationKt.loginText
                    )
                }
            }
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // userName is blank after logout, but this card shows only on HOME.
                    Text("Olá, $userName", style = MaterialTheme.typography.titleLarge)
                    Text("Este celular pode aprovar o login de uma tela que esteja exibindo o QR Code.")
                    Button(
                        enabled = !busy,
                        onClick = {
                            onScanQr { result ->
                                result.onSuccess { raw ->
                                    runAction {
                                        // The scanned text is checked and sent with the current
                                        // cookie. The success message is set only if the approval
                                        // returns without throwing.
                                        cibeAppApproveQr(raw, serverUrlState, cookieState, messageState)
                                    }
                                }
                                // A scan failure sets the message directly without runAction, so
                                // busy is never set and an earlier message is not cleared first.
                                result.onFailure {
                                    message = it.message ?: "Leitura cancelada."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.NavigationKt.scanQrText
                    )
                    // The early WEB return takes effect on the next recomposition.
                    OutlinedButton(
                        onClick = { screen = Screen.WEB },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.NavigationKt.openWebAppText
                    )
                    // Stored data and the WebView's cookies are cleared before the in-memory fields
                    // are reset, so nothing of the old session is left in storage, the web view or state.
                    OutlinedButton(
                        onClick = {
                            store.clear()
                            CookieManager.getInstance().removeAllCookies(null)
                            CookieManager.getInstance().flush()
                            cookie = ""
                            userName = ""
                            screen = Screen.LOGIN
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.NavigationKt.logoutText
                    )
                }
            }
        }
        // The spinner shows while a runAction block is suspended or running.
        if (busy) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
        // runAction clears the message when it starts, so text from a previous action disappears
        // as soon as a new one begins.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(message, color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(20.dp))
        // Static footer text that reads no state.
        Text("API developed by Sam Carter · Personalizado por Alex Duarte", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The WebView and its bridge live only while this composable is in the composition.
 */
@Composable
private fun CibeWebView(serverUrl: String, cookie: String, onBack: () -> Unit) {
    val baseUrl = serverUrl.trimEnd('/') + "/"
    // These references let the retry button, the folder-picker result and the dispose effect reach
    // objects created inside the AndroidView factory.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val bridgeRef = remember { mutableStateOf<MobileProjectBridge?>(null) }
    // Loading starts as true because the factory begins a load immediately.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf("") }

    // When the picker is cancelled, tree is null, and that null is still forwarded to the bridge.
    // A result that arrives after disposal is dropped because bridgeRef is null by then.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        bridgeRef.value?.onTreeSelected(tree)
    }

    // The bridge is shut down before the WebView it was built around. Both references are
    // nulled so the retry button and folder results find nothing after disposal.
    DisposableEffect(Unit) { CibeWebViewDispose(bridgeRef, webViewRef) }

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
            OutlinedButton(onClick = onBack, content = ComposableSingletons.NavigationKt.backText)
        }
        // The thin progress bar follows the loading state that loadPage and the web view client
        // share.
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Retry reuses the existing WebView. loadPage resets loading and clears this error, which
        // hides the card again.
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
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletons.NavigationKt.retryText
                    )
                }
            }
        }
        // weight(1f) gives the WebView all the height left under the back row and any banners.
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
                    // The dark background shows until the page paints.
                    setBackgroundColor(Color.rgb(7, 7, 12))
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadsImagesAutomatically = true
                    // LOAD_NO_CACHE, together with the Cache-Control header in loadPage, asks for
                    // a fresh copy of the page on each load.
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    webChromeClient = WebChromeClient()
                    // The cast requires an Activity context and throws ClassCastException
                    // otherwise.
                    val activity = context as Activity
                    val bridge = MobileProjectBridge(
                        activity,
                        this,
                        { folderLauncher.launch(null) }
                    )
                    // Page JavaScript sees the bridge as the global object CibeAndroid.
                    addJavascriptInterface(bridge, "CibeAndroid")
                    bridgeRef.value = bridge
                    // The client gets the base URL and the same loading and error states, so page
                    // events can drive the progress bar and error card.
                    webViewClient = CibeWebViewClient(baseUrl, context, loading, loadError)
                    // The reference is stored before the first load so that retry works even if
                    // that load fails.
                    webViewRef.value = this
                    loadPage(cookie, baseUrl, loading, loadError, this)
                }
            }
        )
    }
}

/**
 * Every call resets the error, enables cookies and then loads the base URL, either right away or
 * after installing the session cookie.
 */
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
    // Third-party cookies are accepted only for this particular WebView.
    cookieManager.setAcceptThirdPartyCookies(webView, true)
    // The load is posted to the view's queue so loadUrl runs on its UI thread, even when triggered
    // from the cookie callback.
    val load = { webView.post { webView.loadUrl(baseUrl, mapOf("Cache-Control" to "no-cache")) } }
    // With no cookie, the page loads without any session.
    if (cookie.isBlank()) {
        load()
        return
    }
    // setCookie is asynchronous, so the page loads only after the cookie is stored. flush persists
    // it first.
    cookieManager.setCookie(baseUrl, cookie) { success ->
        if (success) {
            cookieManager.flush()
            load()
        } else {
            // On failure no load happens, so loading is cleared by hand to hide the progress bar,
            // and the user is told to sign in again.
            loading.value = false
            loadError.value = "Não foi possível preparar sua sessão. Volte e entre novamente."
        }
    }
}

// Plain accessors of CibeApp's and CibeWebView's states, for the login, the QR approval and the web
// screen's client and teardown.
fun readServerUrl(state: MutableState<String>): String = state.value
fun writeServerUrl(state: MutableState<String>, value: String) { state.value = value }
fun readEmail(state: MutableState<String>): String = state.value
fun readPassword(state: MutableState<String>): String = state.value
fun writePassword(state: MutableState<String>, value: String) { state.value = value }
fun readCookie(state: MutableState<String>): String = state.value
fun writeCookie(state: MutableState<String>, value: String) { state.value = value }
fun readUserName(state: MutableState<String>): String = state.value
fun writeUserName(state: MutableState<String>, value: String) { state.value = value }
/**
 * Each writer replaces the whole value, so any composable reading that state recomposes.
 */
fun writeScreen(state: MutableState<Screen>, value: Screen) { state.value = value }
fun writeMessage(state: MutableState<String>, value: String) { state.value = value }
fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setLoadError(state: MutableState<String>, value: String) { state.value = value }
fun readMobileBridge(state: MutableState<MobileProjectBridge?>): MobileProjectBridge? = state.value
fun writeMobileBridge(state: MutableState<MobileProjectBridge?>, value: MobileProjectBridge?) { state.value = value }
fun readWebView(state: MutableState<WebView?>): WebView? = state.value
fun writeWebView(state: MutableState<WebView?>, value: WebView?) { state.value = value }
