/*
 * Robolectric tests of the object the WebView exposes as "CibeAndroid", run against a temporary
 * project folder served by LocalDocumentsProvider. Each bridge call takes a call id and answers
 * later by evaluating window.__cibeMobileResult(id, ok, payload) in the WebView; answer polls for
 * that script. A folder must be picked through the ACTION_OPEN_DOCUMENT_TREE result fed in by pick
 * before file calls work. Changes wait for an AlertDialog unless full access is on for the
 * account.
 */
package com.example.cibeia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProjectBridgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh root for each test, so files made by one test never reach another.
     */
    @get:Rule val storage = TemporaryFolder()
    private lateinit var screen: WebScreen
    private val activity get() = screen.activity
    private val webView get() = screen.webView
    private lateinit var bridge: MobileProjectBridge
    /**
     * The document id "primary:proj" maps through the provider to File(storage.root, "proj"), the
     * folder made in setup.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:proj")
    private val project get() = File(storage.root, "proj")

    /**
     * The files exist before the screen opens, so the first listing already contains them.
     */
    @Before fun openWebScreen() {
        File(project, "src").mkdirs()
        File(project, "src/a.txt").writeText("olá")
        File(project, "README").writeText("leia")
        LocalDocumentsProvider.install(storage.root)
        screen = WebScreen(compose)
        // This is the same instance the page calls, so calls made here take the page's path.
        bridge = shadowOf(webView).getJavascriptInterface("CibeAndroid") as MobileProjectBridge
    }

    @After fun close() = screen.close()

    /** The page's answer to call [id]: whether it succeeded, and its payload. */
    private fun answer(id: String): Pair<Boolean, String> {
        // Gives up after 400 rounds of idling the main looper and then sleeping 10 ms, about 4 s.
        // The sleep lets work on other threads finish. Only the most recently evaluated script is
        // checked.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if (script.startsWith("window.__cibeMobileResult(\"$id\",")) {
                // Wraps the argument list in brackets and parses it as a JSON array:
                // ("pick",true,"{...}") gives index 1 as ok and index 2 as the payload string.
                val args = JSONArray("[" + script.substringAfter('(').substringBeforeLast(')') + "]")
                return args.getBoolean(1) to args.getString(2)
            }
            Thread.sleep(10)
        }
        fail("no answer to $id")
        // fail always throws; this line only gives the function a value for the compiler.
        throw AssertionError()
    }

    /**
     * A null result answers the picker with RESULT_CANCELED, and any other result answers it with
     * RESULT_OK and that intent.
     */
    private fun pick(result: Intent?) {
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    /** Picks the project folder and hands back the listing that the page gets. */
    private fun selectProject(): JSONObject {
        bridge.selectWorkspace("pick")
        pick(Intent().setData(tree))
        val (ok, payload) = answer("pick")
        assertTrue(payload, ok)
        return JSONObject(payload)
    }

    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the newest dialog, so calling this twice for one action gives the same dialog.
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Only files are listed, not the src directory, with '/'-separated paths relative to the
     * picked folder. The tree's permission is persisted, and inspect returns the same listing
     * without a new pick.
     */
    @Test fun pickedFolderIsListedWithEveryFileProtected() {
        val listing = selectProject()
        assertEquals("proj", listing.getString("root"))
        val files = listing.getJSONArray("files")
        assertEquals(listOf("README", "src/a.txt"), (0 until files.length()).map { files.getJSONObject(it).getString("path") })
        for (i in 0 until files.length()) {
            assertTrue(files.getJSONObject(i).getBoolean("protected"))
            assertFalse(files.getJSONObject(i).getBoolean("readable"))
        }
        assertEquals(tree, activity.contentResolver.persistedUriPermissions.single().uri)

        bridge.inspectWorkspace("inspect")
        assertEquals(listing.toString(), answer("inspect").second)
        bridge.getSystemInfo("info")
        val info = JSONObject(answer("info").second)
        assertEquals(tree.toString(), info.getString("selectedProject"))
        assertEquals(35, info.getInt("sdk"))
    }

    @Test fun folderPickFailures() {
        bridge.inspectWorkspace("none")
        assertEquals(false to "Escolha primeiro a pasta do projeto no celular.", answer("none"))
        // A second pick started before the first is answered ends the first call with a failure.
        // The single picker result then goes to the second call.
        bridge.selectWorkspace("first")
        bridge.selectWorkspace("second")
        assertEquals(false to "A seleção anterior foi substituída.", answer("first"))
        pick(null)
        assertEquals(false to "Seleção da pasta cancelada.", answer("second"))
    }

    @Test fun readsAreRefusedAsProtected() {
        selectProject()
        val refusal = false to "Este arquivo é protegido e não é aberto automaticamente."
        bridge.readFile("src/a.txt", "read")
        assertEquals(refusal, answer("read"))
        bridge.executeAction("""{"operation":"read_file","path":"src/a.txt"}""", "action")
        assertEquals(refusal, answer("action"))
    }

    /**
     * Both the negative button and dismissing the dialog report a successful call whose payload
     * says cancelled, and nothing on disk changes. Confirming create_directory makes both levels
     * of docs/novos at once.
     */
    @Test fun changesWaitForTheDialog() {
        selectProject()
        val cancelled = JSONObject().put("ok", false).put("cancelled", true).toString()
        bridge.writeFile("src/b.txt", "novo", "cancel")
        assertTrue(shadowOf(dialog()).message.contains("src/b.txt"))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(true to cancelled, answer("cancel"))
        bridge.executeAction("""{"operation":"delete_path","path":"README"}""", "dismiss")
        dialog().cancel()
        assertEquals(true to cancelled, answer("dismiss"))
        assertTrue(File(project, "README").exists())

        bridge.executeAction("""{"operation":"create_directory","path":"docs/novos"}""", "confirm")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(answer("confirm").first)
        assertTrue(File(project, "docs/novos").isDirectory)
        // The write opens its document with the blank mode of SafProjectStore; the answer is the
        // platform's own.
        bridge.writeFile("src/b.txt", "novo", "write")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(answer("write").first)
    }

    /**
     * Once full access is on for the account, no dialog is clicked. A blank account is refused
     * before anything is stored.
     */
    @Test fun fullAccessRunsActionsWithoutDialog() {
        selectProject()
        bridge.getFullAccess("ana@cibe.test", false, "get")
        assertEquals(true to """{"enabled":false}""", answer("get"))
        bridge.setFullAccess(true, " ", "blank")
        assertEquals(false to "Não foi possível identificar a conta conectada.", answer("blank"))
        bridge.setFullAccess(true, "ana@cibe.test", "set")
        assertEquals(true to """{"enabled":true}""", answer("set"))

        val steps = listOf(
            """{"operation":"copy_path","source":"src/a.txt","destination":"src/c.txt"}""",
            """{"operation":"move_path","source":"src/c.txt","destination":"docs/d.txt"}""",
            """{"operation":"delete_path","path":"src/a.txt"}""",
        )
        // Each step is awaited before the next: the copy makes src/c.txt, the move takes it into
        // docs, which did not exist before, and the delete reports a backup file.
        steps.forEachIndexed { i, step ->
            bridge.executeAction(step, "step$i")
            answer("step$i").let { (ok, payload) -> assertTrue(payload, ok) }
        }
        assertEquals("olá", File(project, "docs/d.txt").readText())
        assertFalse(File(project, "src/a.txt").exists())
        assertFalse(File(project, "src/c.txt").exists())
        // step2's script is still the last one evaluated, so asking for its answer again returns
        // the same payload.
        val backup = JSONObject(answer("step2").second).getString("backupPath")
        assertEquals("olá", File(backup).readText())

        val refusals = mapOf(
            """{"operation":"run_powershell","command":"dir"}""" to "O Android não executa PowerShell nem comandos do sistema.",
            """{"operation":"format_disk"}""" to "Operação local não permitida: format_disk",
            """{"operation":"delete_path","path":"../fora.txt"}""" to "O caminho precisa ser relativo e permanecer dentro da pasta escolhida.",
        )
        // An unknown operation is refused with its name in the message, and a path leaving the
        // folder through ".." is refused before any dialog.
        refusals.entries.forEachIndexed { i, (action, message) ->
            bridge.executeAction(action, "refused$i")
            assertEquals(false to message, answer("refused$i"))
        }
    }
}
