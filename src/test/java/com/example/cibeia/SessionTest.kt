/*
 * Drives MainActivity against CibeServerStub on loopback and checks, through a SessionStore on the
 * application context, what a login, a logout or a failed login leaves saved. logIn fills the form
 * by its field labels. homeWithScanner replaces the activity's content with CibeApp and a fake
 * scanner, so QR results come from a list. Each scenario launched in a test, and the server, are
 * closed in stop.
 */
package com.example.cibeia

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a free port, port 0
     * being the default.
     */
    private val server = CibeServerStub().apply { addUser("ana@cibe.test", "segredo", "Ana") }
    private val store = SessionStore(ApplicationProvider.getApplicationContext<Context>())

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() {
        // Closes every scenario, including both when a test launches twice.
        scenarios.forEach { it.close() }
        server.stop()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /**
     * Waits up to 5 s and matches substrings, so "Olá, Ana" also matches a longer greeting.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(password: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        // The server field is replaced because it may already hold an address; the empty email and
        // password fields are typed into.
        compose.onNodeWithText("Endereço do servidor").performTextReplacement(server.url)
        compose.onNodeWithText("E-mail").performTextInput("ana@cibe.test")
        compose.onNodeWithText("Senha").performTextInput(password)
        // Picks the clickable node among those with the text "Entrar".
        compose.onNode(hasText("Entrar") and hasClickAction()).performClick()
        return scenario
    }

    /** Starts CibeApp on the stored session, with a scanner that answers [scans] in turn. */
    private fun homeWithScanner(scans: List<Result<String>>) {
        // Each scan click takes the next result in order; a click past the end of the list would
        // throw NoSuchElementException.
        val answers = scans.iterator()
        launch().onActivity {
            it.setContent { CibeApp(onScanQr = { callback -> callback(answers.next()) }) }
        }
    }

    @Test fun logInOpensHomeAndKeepsTheSession() {
        logIn("segredo")
        waitForText("Olá, Ana")
        assertEquals(server.url, store.serverUrl)
        // The cookie is saved as name=value, without the Path and HttpOnly parts the stub sends.
        assertTrue(store.cookie.startsWith("cibe_session="))
        assertEquals("Ana", store.userName)
    }

    @Test fun refusedLogInShowsTheServerMessageAndKeepsTheFields() {
        logIn("errada")
        waitForText("E-mail ou senha inválidos.")
        compose.onNodeWithText("ana@cibe.test").assertExists()
        compose.onNode(hasText("Entrar") and hasClickAction()).assertIsEnabled()
        assertEquals("", store.cookie)
    }

    @Test fun scannedCodeIsApprovedWithTheSession() {
        val login = logIn("segredo")
        waitForText("Olá, Ana")
        // Closed before the second launch, which starts on the session just saved.
        login.close()
        server.addQr("tela-1", "s3gr3do")
        homeWithScanner(listOf(Result.success("cibeia://pair?id=tela-1&secret=s3gr3do")))
        compose.onNodeWithText("Escanear QR Code de login").performClick()
        waitForText("Login aprovado. A outra tela já pode entrar.")
        assertTrue("tela-1" in server.approvedQr)
    }

    @Test fun unusableScansShowTheirMessage() {
        server.addQr("tela-2", "certo")
        // The fourth code is valid, but the saved cookie is unknown to the stub, so its 401
        // message reaches the screen. A failed scan shows the exception's own message.
        val cases = listOf(
            Result.success("https://example.test/pair?id=tela-2&secret=certo") to "Este não é um QR Code da Cibe IA.",
            Result.success("cibeia://pair?secret=certo") to "Código sem identificador.",
            Result.success("cibeia://pair?id=tela-2") to "Código sem chave de segurança.",
            Result.success("cibeia://pair?id=tela-2&secret=certo") to "Sessão expirada. Entre novamente.",
            Result.failure<String>(IllegalStateException("Leitura cancelada.")) to "Leitura cancelada.",
        )
        // Saved before the launch, so the app opens on the home screen with a session the server
        // rejects.
        store.save(server.url, "cibe_session=expirada", "Ana")
        homeWithScanner(cases.map { it.first })
        for ((_, message) in cases) {
            compose.onNodeWithText("Escanear QR Code de login").performClick()
            waitForText(message)
        }
        assertTrue(server.approvedQr.isEmpty())
    }

    @Test fun scanButtonRunsTheCodeScannerOfMainActivity() {
        // Registers the ML Kit init provider as the manifest would, so the activity's real scanner
        // can start.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.example.cibeia.mlkitinitprovider")
        store.save(server.url, "cibe_session=1", "Ana")
        launch()
        compose.onNodeWithText("Escanear QR Code de login").performClick()
        // No Google Play services here: the scanner's own failure reaches the screen.
        waitForText("Google Play Services")
    }

    /**
     * The session cookie is cleared but the server address stays and shows up again in the login
     * form.
     */
    @Test fun logOutReturnsToLoginAndKeepsTheServer() {
        store.save(server.url, "cibe_session=1", "Ana")
        launch()
        compose.onNodeWithText("Sair deste celular").performClick()
        compose.onNodeWithText(server.url).assertExists()
        assertEquals("", store.cookie)
        assertEquals(server.url, store.serverUrl)
    }
}
