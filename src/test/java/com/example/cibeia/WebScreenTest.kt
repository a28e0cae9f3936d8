/*
 * WebScreen opens the web screen from the home screen on a saved session and finds its WebView by
 * walking the view tree. The tests drive the WebView's client through fake requests made by
 * request to check what is loaded, which load errors show the error card, how retry works, and
 * which links open outside the app.
 */
package com.example.cibeia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The screen loads this address with a trailing slash added, "$SERVER/".
 */
const val SERVER = "http://127.0.0.1:8080/cibeIA"

/**
 * A fake GET request; mainFrame = false marks it as a subresource such as an image.
 */
private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The WEB screen, opened from HOME on a stored session; closing it closes the activity. */
class WebScreen(compose: ComposeTestRule) : AutoCloseable {
    private val scenario: ActivityScenario<MainActivity>
    lateinit var activity: Activity
    val webView: WebView

    init {
        // Saved before the launch, so MainActivity starts on the home screen with the open-web
        // button.
        SessionStore(ApplicationProvider.getApplicationContext<Context>()).save(SERVER, "cibe_session=abc", "Ana")
        // onActivity runs its block at once, so activity is set before the click below.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Abrir Cibe IA no celular").performClick()
        compose.waitForIdle()
        // Depth-first search that returns the first WebView found, visiting the children of each
        // view group in order.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Searched only after waitForIdle, once the web screen's views are attached to the window.
        webView = find(activity.window.decorView)!!
    }

    override fun close() = scenario.close()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var screen: WebScreen
    private val activity get() = screen.activity
    private val webView get() = screen.webView

    @Before fun open() { screen = WebScreen(compose) }

    @After fun close() = screen.close()

    private fun errorCardShows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The page is loaded with a no-cache header and the saved cookie set for the server address.
     * Going back destroys the WebView and removes the bridge.
     */
    @Test fun loadsTheServerWithTheSessionGoesBackAndLogsOut() {
        val shadow = shadowOf(webView)
        assertEquals("$SERVER/", shadow.lastLoadedUrl)
        assertEquals(mapOf("Cache-Control" to "no-cache"), shadow.lastAdditionalHttpHeaders)
        assertEquals("cibe_session=abc", CookieManager.getInstance().getCookie("$SERVER/"))
        assertTrue(shadow.getJavascriptInterface("CibeAndroid") is MobileProjectBridge)

        compose.onNodeWithText("Voltar").performClick()
        compose.onNodeWithText("Olá, Ana").assertExists()
        assertTrue(shadow.wasDestroyCalled())
        assertNull(shadow.getJavascriptInterface("CibeAndroid"))
        // Logging out also empties the WebView's cookie store.
        compose.onNodeWithText("Sair deste celular").performClick()
        assertNull(CookieManager.getInstance().getCookie("$SERVER/"))
    }

    /**
     * A failed subresource and a 204 on the main frame show no card; the card appears only for
     * main-frame failures.
     */
    @Test fun loadErrorsShowTheCardAndRetryLoadsAgain() {
        val client = shadowOf(webView).webViewClient
        val failure = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        client.onReceivedError(webView, request("$SERVER/logo.png", mainFrame = false), failure)
        client.onReceivedHttpError(webView, request("$SERVER/"), WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null))
        compose.waitForIdle()
        assertFalse(errorCardShows("Não foi possível abrir"))

        client.onReceivedError(webView, request("$SERVER/"), failure)
        compose.waitUntil { errorCardShows("Falha de conexão: net::ERR_CONNECTION_REFUSED.") }
        client.onReceivedHttpError(webView, request("$SERVER/"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        compose.waitUntil { errorCardShows("O servidor respondeu com erro 502.") }
        var cancelled = false
        // The handler is cancelled and the card appears even with a null SslError.
        client.onReceivedSslError(webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        compose.waitUntil { errorCardShows("A conexão segura do servidor não pôde ser confirmada.") }
        assertTrue(cancelled)

        // Moving away first shows that retry loads "$SERVER/" again rather than the current page,
        // and it also hides the card.
        webView.loadUrl("about:blank")
        compose.onNodeWithText("Tentar novamente").performClick()
        compose.waitForIdle()
        assertEquals("$SERVER/", shadowOf(webView).lastLoadedUrl)
        assertFalse(errorCardShows("Não foi possível abrir"))
    }

    /**
     * Only a URL with the same scheme, host and port whose path is "/cibeIA/" or below stays in
     * the WebView. Other URLs return true and go to an ACTION_VIEW intent with the exact URL.
     */
    @Test fun onlyLinksBelowTheServerStayInTheWebView() {
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$SERVER/projetos/1")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // These cover a different scheme, port and host, and "/cibeIAx", which starts with the
        // path but does not continue it with a slash.
        for (url in listOf("https://127.0.0.1:8080/cibeIA/", "http://127.0.0.1:8081/cibeIA/", "http://other.test:8080/cibeIA/", "http://127.0.0.1:8080/cibeIAx")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }
}
