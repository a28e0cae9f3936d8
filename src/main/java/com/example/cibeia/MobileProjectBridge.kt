/*
 * Lets JavaScript in a WebView work with a project folder on the device. Each exposed method takes
 * a callbackId and answers later through complete, which calls window.__cibeMobileResult on the UI
 * thread with that id, an ok flag and a payload string. Reads go straight to a single background
 * thread that calls SafProjectStore. Writes and other changes go through confirm, which shows a
 * native dialog unless the active account has automatic access stored in SharedPreferences. Folder
 * choice takes two steps: selectWorkspace records a pending callback and asks the host for a
 * folder, then the host must pass the picker result to onTreeSelected.
 */
package com.example.cibeia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Ponte entre a interface web e os projetos locais do aparelho.
 *
 * Leituras usam uma permissão persistida concedida pelo usuário. Por padrão,
 * escritas, exclusões e movimentações exigem confirmação nativa. O acesso
 * contínuo pode ser ativado pelo usuário para cada conta.
 */
class MobileProjectBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val requestFolder: () -> Unit
) {
    /**
     * All file access goes through this store. Folder selection sets its tree URI before any other
     * call can succeed.
     */
    private val store = SafProjectStore(activity.applicationContext)
    /**
     * Holds one boolean per account, under the key built by accessKey.
     */
    private val accessPreferences = activity.getSharedPreferences(
        "cibe_mobile_full_access",
        Activity.MODE_PRIVATE
    )
    /**
     * A single thread runs store operations one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards pendingFolderCallback, which JavaScript-interface threads and the host's picker
     * callback both touch.
     */
    private val pendingLock = Any()
    private var pendingFolderCallback: String? = null
    /**
     * Written from JavaScript-interface threads and read from the UI thread in confirm, so it
     * needs volatile.
     */
    @Volatile
    private var activeAccountId: String = ""

    /**
     * Each character outside letters, digits, underscore and hyphen becomes "_". For example,
     * "a.b@c" gives "account_a_b_c", so ids that differ only in such characters share one key.
     */
    private fun accessKey(accountId: String): String =
        "account_" + accountId.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * A blank account id never gets automatic access. An account with no stored value defaults to
     * false.
     */
    private fun automaticAccessEnabled(): Boolean {
        val accountId = activeAccountId
        return accountId.isNotBlank() && accessPreferences.getBoolean(accessKey(accountId), false)
    }

    /**
     * JSONObject.quote turns the id and the payload into JavaScript string literals, and ok is
     * inserted as a bare true or false. evaluateJavascript is posted because it must run on the UI
     * thread.
     */
    private fun complete(callbackId: String, ok: Boolean, payload: String) {
        webView.post {
            webView.evaluateJavascript(
                "window.__cibeMobileResult(${JSONObject.quote(callbackId)},$ok,${JSONObject.quote(payload)});",
                null
            )
        }
    }

    private fun succeed(callbackId: String, result: JSONObject) {
        complete(callbackId, true, result.toString())
    }

    private fun fail(callbackId: String, error: Throwable) {
        // A Throwable with no message falls back to a generic text.
        complete(callbackId, false, error.message ?: "Falha no acesso ao projeto do celular.")
    }

    /**
     * Catching Throwable means every submitted task answers its callback, unless the executor is
     * shut down first.
     */
    private fun async(callbackId: String, work: () -> JSONObject) {
        executor.execute {
            try {
                succeed(callbackId, work())
            } catch (error: Throwable) {
                fail(callbackId, error)
            }
        }
    }

    @JavascriptInterface
    fun selectWorkspace(callbackId: String) {
        // Only one folder request can be pending, so the previous one is answered with a failure
        // and its caller is not left waiting.
        synchronized(pendingLock) {
            pendingFolderCallback?.let { previous ->
                complete(previous, false, "A seleção anterior foi substituída.")
            }
            pendingFolderCallback = callbackId
        }
        activity.runOnUiThread { requestFolder() }
    }

    /**
     * The host calls this with the picker result. With no pending callback it does nothing, and a
     * null uri counts as a cancel.
     */
    fun onTreeSelected(uri: Uri?) {
        val callbackId = synchronized(pendingLock) {
            val value = pendingFolderCallback
            pendingFolderCallback = null
            value
        } ?: return
        if (uri == null) {
            complete(callbackId, false, "Seleção da pasta cancelada.")
            return
        }
        try {
            // The persisted grant keeps the folder usable across restarts. If the grant cannot be
            // taken, the error is caught below and sent as a failure.
            activity.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            store.setTreeUri(uri)
            // The inspection of the new folder becomes the reply to selectWorkspace.
            async(callbackId) { store.inspect() }
        } catch (error: Throwable) {
            fail(callbackId, error)
        }
    }

    @JavascriptInterface
    fun inspectWorkspace(callbackId: String) {
        async(callbackId) { store.inspect() }
    }

    @JavascriptInterface
    fun readFile(relativePath: String, callbackId: String) {
        async(callbackId) { store.readFile(relativePath) }
    }

    private fun confirm(
        callbackId: String,
        title: String,
        message: String,
        work: () -> JSONObject
    ) {
        // With automatic access the work is queued at once and no dialog is shown.
        if (automaticAccessEnabled()) { async(callbackId, work); return }
        activity.runOnUiThread {
            // Both Cancelar and dismissing the dialog answer with ok:true and
            // {"ok":false,"cancelled":true}, so the page can tell a refusal from an error.
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancelar") { _, _ ->
                    succeed(callbackId, JSONObject().put("ok", false).put("cancelled", true))
                }
                .setPositiveButton("Confirmar") { _, _ -> async(callbackId, work) }
                .setOnCancelListener {
                    succeed(callbackId, JSONObject().put("ok", false).put("cancelled", true))
                }
                .show()
        }
    }

    @JavascriptInterface
    fun writeFile(relativePath: String, content: String, callbackId: String) {
        confirm(
            callbackId,
            "Salvar arquivo?",
            "A Cibe IA vai gravar “$relativePath” dentro do projeto selecionado. Se ele já existir, um backup privado será criado.",
            { store.writeFile(relativePath, content) }
        )
    }

    /**
     * Adds ok and operation to the store's result. For read_file it renames content to output, so
     * {"content":"x"} becomes {"output":"x","ok":true,"operation":"read_file"}.
     */
    private fun actionResult(operation: String, result: JSONObject): JSONObject {
        result.put("ok", true).put("operation", operation)
        if (operation == "read_file" && result.has("content")) {
            result.put("output", result.getString("content")).remove("content")
        }
        return result
    }

    /**
     * getString throws when path, source or destination is missing, and async turns that into a
     * failure. A missing content defaults to an empty string.
     */
    private fun runAction(operation: String, action: JSONObject): JSONObject = when (operation) {
        "read_file" -> actionResult(operation, store.readFile(action.getString("path")))
        "write_file" -> actionResult(
            operation,
            store.writeFile(action.getString("path"), action.optString("content", ""))
        )
        "create_directory" -> actionResult(operation, store.createDirectory(action.getString("path")))
        "delete_path" -> actionResult(operation, store.deletePath(action.getString("path")))
        "move_path" -> actionResult(
            operation,
            store.movePath(action.getString("source"), action.getString("destination"))
        )
        "copy_path" -> actionResult(
            operation,
            store.copyPath(action.getString("source"), action.getString("destination"))
        )
        "run_powershell" -> throw SecurityException(
            "O Android não executa PowerShell nem comandos do sistema."
        )
        else -> throw IllegalArgumentException("Operação local não permitida: $operation")
    }

    @JavascriptInterface
    fun executeAction(actionJson: String, callbackId: String) {
        // Unparsable JSON fails right away, before any dialog.
        val action = try {
            JSONObject(actionJson)
        } catch (error: Throwable) {
            fail(callbackId, error)
            return
        }
        // A missing operation gives an empty string. It gets the generic prompt and is only
        // rejected by runAction after confirmation.
        val operation = action.optString("operation")
        // read_file is the only action that skips confirmation.
        if (operation == "read_file") {
            async(callbackId) { runAction(operation, action) }
            return
        }
        val message = when (operation) {
            "delete_path" -> "Excluir “${action.optString("path")}”? Um backup privado será criado antes."
            "move_path" -> "Mover “${action.optString("source")}” para “${action.optString("destination")}”?"
            "copy_path" -> "Copiar “${action.optString("source")}” para “${action.optString("destination")}”?"
            "write_file" -> "Gravar o arquivo “${action.optString("path")}” no projeto?"
            "create_directory" -> "Criar a pasta “${action.optString("path")}” no projeto?"
            else -> "Executar a operação “$operation” no projeto selecionado?"
        }
        // run_powershell and unknown operations also pass through the dialog before runAction
        // throws.
        confirm(callbackId, "Confirmar alteração", message) { runAction(operation, action) }
    }

    @JavascriptInterface
    fun getSystemInfo(callbackId: String) {
        // selectedProject is JSON null when no folder has been chosen.
        val result = JSONObject()
            .put("platform", "android")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("selectedProject", store.currentTreeUri()?.toString() ?: JSONObject.NULL)
            .put("fullAccessEnabled", automaticAccessEnabled())
        // This reply is built on the calling thread but still goes through the same posted
        // callback path.
        succeed(callbackId, result)
    }

    @JavascriptInterface
    fun getFullAccess(accountId: String, defaultEnabled: Boolean, callbackId: String) {
        // A blank id answers enabled:false and leaves the active account unchanged.
        val normalized = accountId.trim()
        if (normalized.isBlank()) {
            succeed(callbackId, JSONObject().put("enabled", false))
            return
        }
        activeAccountId = normalized
        val key = accessKey(normalized)
        // defaultEnabled is stored only the first time an account is seen. Later calls read the
        // stored value and ignore the default.
        if (!accessPreferences.contains(key)) {
            accessPreferences.edit().putBoolean(key, defaultEnabled).apply()
        }
        val enabled = accessPreferences.getBoolean(key, defaultEnabled)
        succeed(callbackId, JSONObject().put("enabled", enabled))
    }

    @JavascriptInterface
    fun setFullAccess(enabled: Boolean, accountId: String, callbackId: String) {
        val normalized = accountId.trim()
        if (normalized.isBlank()) {
            // Unlike getFullAccess, a blank id here is reported as a failure.
            complete(callbackId, false, "Não foi possível identificar a conta conectada.")
            return
        }
        // Both this and getFullAccess switch the account that confirm consults.
        activeAccountId = normalized
        accessPreferences.edit().putBoolean(accessKey(normalized), enabled).apply()
        succeed(callbackId, JSONObject().put("enabled", enabled))
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones, so callbacks of discarded
     * tasks get no answer.
     */
    fun shutdown() {
        synchronized(pendingLock) {
            pendingFolderCallback?.let { complete(it, false, "A tela foi fechada.") }
            pendingFolderCallback = null
        }
        executor.shutdownNow()
    }
}
