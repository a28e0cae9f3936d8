/*
 * Treats a user-chosen Storage Access Framework folder as a project workspace and exposes
 * inspection, reading, writing, folder creation, deletion, copy and move, each returning a
 * JSONObject. The chosen tree URI is kept in private shared preferences, and each path-based
 * operation resolves against it: relative paths are normalized, then walked from the root document
 * one segment at a time by listing children and matching names case-insensitively. Writes over
 * existing files and deletions first copy the item into a timestamped folder under the app's
 * private files directory. Failures are thrown as exceptions carrying user-facing messages instead
 * of being encoded in the JSON.
 */
package com.example.cibeia

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SafProjectStore(private val context: Context) {
    /**
     * Snapshot of one document's provider metadata; parentUri is null only for the node built by
     * rootNode, which relocate relies on to refuse moving the root.
     */
    private data class Node(
        val uri: Uri,
        val parentUri: Uri?,
        val name: String,
        val mimeType: String,
        val size: Long
    ) {
        /**
         * Directories are recognized solely by the SAF directory MIME type, not by name or size.
         */
        val isDirectory: Boolean get() = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
    }

    private val resolver = context.contentResolver
    /**
     * The stored URI survives process restarts, so a folder picked earlier is reused by later
     * instances.
     */
    private val preferences = context.getSharedPreferences("cibe_mobile_project", Context.MODE_PRIVATE)
    /**
     * inspect lowercases each child folder name before checking it here, so these entries must
     * stay lowercase.
     */
    private val ignoredDirectories = setOf("", ".gradle", ".idea", ".vscode", "node_modules", "build", "dist", "vendor", "coverage")
    /**
     * Matched against the output of extension(), letting a file count as text when its provider
     * MIME type would not.
     */
    private val textExtensions = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        ""
    )

    fun currentTreeUri(): Uri? = preferences.getString("tree_uri", null)?.let(Uri::parse)

    fun setTreeUri(uri: Uri) {
        preferences.edit().putString("tree_uri", uri.toString()).apply()
    }

    /**
     * Every path-based operation reaches this, so any of them called before a folder is stored
     * throws IllegalStateException asking the user to choose one.
     */
    private fun requireTreeUri(): Uri =
        currentTreeUri() ?: error("Escolha primeiro a pasta do projeto no celular.")

    private fun rootNode(): Node {
        val tree = requireTreeUri()
        // The root document is addressed through the tree's own document id; passing null as
        // parent marks it as the root.
        val root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        return queryNode(root, null)
    }

    /**
     * A null cursor or an empty result is treated as the folder no longer being available; missing
     * name or type fall back to defaults and an unknown size to 0.
     */
    private fun queryNode(uri: Uri, parentUri: Uri?): Node {
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        )
        // use is inline, so the return inside it exits queryNode directly and the cursor is still
        // closed.
        resolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return Node(
                    uri = uri,
                    parentUri = parentUri,
                    name = cursor.getString(0) ?: "projeto",
                    mimeType = cursor.getString(1) ?: "application/octet-stream",
                    size = if (cursor.isNull(2)) 0L else cursor.getLong(2)
                )
            }
        }
        error("A pasta escolhida não está mais disponível. Selecione-a novamente.")
    }

    private fun listChildren(parent: Node): List<Node> {
        val tree = requireTreeUri()
        // Child URIs are built under the same tree URI the user granted, not from bare document
        // URIs.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent.uri))
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        )
        val children = mutableListOf<Node>()
        // A null cursor simply yields an empty list, which find and ensureDirectory then treat as
        // no match.
        resolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val documentId = cursor.getString(0)
                children += Node(
                    uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId),
                    parentUri = parent.uri,
                    name = cursor.getString(1) ?: "arquivo",
                    mimeType = cursor.getString(2) ?: "application/octet-stream",
                    size = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                )
            }
        }
        return children
    }

    /**
     * Example: " \src\main/ " becomes "src/main"; "a//b", "../x", "c:/x" or a NUL character throw
     * SecurityException; an empty result throws IllegalArgumentException unless allowEmpty is set.
     */
    private fun normalizePath(raw: String, allowEmpty: Boolean = false): String {
        val clean = raw.replace('\\', '/').trim().trim('/')
        if (clean.isEmpty()) {
            require(allowEmpty) { "Informe um caminho relativo dentro do projeto." }
            return ""
        }
        val parts = clean.split('/')
        if (parts.any { it.isBlank() || it == "." || it == ".." || it.contains(':') || it.contains('\u0000') }) {
            throw SecurityException("O caminho precisa ser relativo e permanecer dentro da pasta escolhida.")
        }
        return parts.joinToString("/")
    }

    /**
     * Costs one provider query per segment plus one for the root; returns null when a segment is
     * missing or an intermediate segment is a file. When two siblings differ only by case, the
     * first one the provider lists wins.
     */
    private fun find(relativePath: String): Node? {
        val clean = normalizePath(relativePath, allowEmpty = true)
        var current = rootNode()
        if (clean.isEmpty()) return current
        for (part in clean.split('/')) {
            if (!current.isDirectory) return null
            current = listChildren(current).firstOrNull { it.name.equals(part, ignoreCase = true) } ?: return null
        }
        return current
    }

    private fun requireNode(relativePath: String): Node =
        find(relativePath) ?: throw IllegalArgumentException("O arquivo ou pasta não foi encontrado no projeto: $relativePath")

    /**
     * Example: "src/main/App.kt" gives ("src/main", "App.kt") and "README.md" gives ("",
     * "README.md"); an empty path is rejected.
     */
    private fun splitParent(relativePath: String): Pair<String, String> {
        val clean = normalizePath(relativePath)
        val separator = clean.lastIndexOf('/')
        return if (separator < 0) "" to clean else clean.substring(0, separator) to clean.substring(separator + 1)
    }

    /**
     * Same walk as find, but missing segments are created; an existing file at any segment fails
     * with IllegalArgumentException.
     */
    private fun ensureDirectory(relativePath: String): Node {
        val clean = normalizePath(relativePath, allowEmpty = true)
        var current = rootNode()
        if (clean.isEmpty()) return current
        for (part in clean.split('/')) {
            val existing = listChildren(current).firstOrNull { it.name.equals(part, ignoreCase = true) }
            if (existing == null) {
                val uri = DocumentsContract.createDocument(resolver, current.uri, DocumentsContract.Document.MIME_TYPE_DIR, part)
                    ?: error("O Android não permitiu criar a pasta $part.")
                // The created folder is re-queried from the returned URI so later segments use
                // whatever name and URI the provider actually assigned.
                current = queryNode(uri, current.uri)
                continue
            }
            require(existing.isDirectory) { "Já existe um arquivo onde a pasta seria criada: $part" }
            current = existing
        }
        return current
    }

    /**
     * Examples: "Dockerfile" gives "dockerfile", ".gitignore" gives "gitignore", "app.env.example"
     * gives "env.example", "Main.KT" gives "kt", and a name without a dot gives the empty default.
     */
    private fun extension(name: String): String {
        val lowerName = name.lowercase(Locale.ROOT)
        return when {
            lowerName in setOf("dockerfile", ".gitignore", ".gitattributes", ".editorconfig") ->
                lowerName.trimStart('.')
            lowerName.endsWith(".env.example") -> "env.example"
            else -> lowerName.substringAfterLast('.', "")
        }
    }

    private fun isText(node: Node): Boolean =
        !node.isDirectory && (node.mimeType.startsWith("text/") ||
            node.mimeType in setOf("application/json", "application/xml", "application/javascript") ||
            extension(node.name) in textExtensions)

    /**
     * Only the lowercased last path segment is examined, so protection depends on the file name
     * alone, not its folder or content.
     */
    private fun isProtected(path: String): Boolean {
        val lower = path.lowercase(Locale.ROOT)
        val name = lower.substringAfterLast('/')
        return name == ".env" ||
            name.endsWith("") ||
            name.endsWith(".keystore") ||
            name.endsWith("") ||
            name.endsWith("") ||
            name.endsWith("") ||
            name.endsWith(".key") ||
            listOf("credential", "secret", "private_key", "password", "token").any(name::contains)
    }

    /**
     * Reads in 8 KiB chunks and fails before buffering past the cap. Example with 512 KiB (524,288
     * bytes): a file of exactly 524,288 bytes passes, one more byte throws
     * IllegalArgumentException.
     */
    private fun readBytes(uri: Uri, maximumBytes: Int): ByteArray {
        resolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= maximumBytes) {
                    "O arquivo ultrapassa o limite de ${maximumBytes / 1024}"
                }
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
        throw IllegalStateException("O Android não permitiu ler este arquivo.")
    }

    /**
     * Type is checked before any read; after reading, any NUL byte is taken as a sign of binary
     * content, and the rest is decoded as UTF-8.
     */
    private fun readText(node: Node, maximumBytes: Int = 1024 * 1024): String {
        require(isText(node)) { "Este arquivo não é texto e não pode ser aberto no editor." }
        val bytes = readBytes(node.uri, maximumBytes)
        require(bytes.none { it == 0.toByte() }) { "Este arquivo parece ser binário." }
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Breadth-first walk using a FIFO queue, listing folders before files and then by lowercase
     * name, bounded by depth 8, 500 files, 512 KiB per inlined file and 120,000 inlined characters
     * in total; hitting any bound sets truncated.
     */
    fun inspect(): JSONObject {
        data class Pending(val node: Node, val path: String, val depth: Int)

        val root = rootNode()
        val files = JSONArray()
        val directories = ArrayDeque<Pending>()
        directories += Pending(root, "", 0)
        var traversedFiles = 0
        var contentCharacters = 0
        var truncated = false
        while (directories.isNotEmpty()) {
            val (directory, prefix, depth) = directories.removeFirst()
            // The root has depth 0, so folders nine levels deep are dequeued but never listed and
            // their files never appear.
            if (depth > 8) { truncated = true; continue }
            val nodes = listChildren(directory).sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
            for (node in nodes) {
                val path = if (prefix.isEmpty()) node.name else "$prefix/${node.name}"
                if (node.isDirectory) {
                    // Folders never become items themselves; they only contribute through their
                    // files once dequeued.
                    if (node.name.lowercase(Locale.ROOT) !in ignoredDirectories) directories += Pending(node, path, depth + 1)
                    continue
                }
                // The check happens before counting, so the 501st file stops this listing and the
                // check after the loop ends the whole walk.
                if (traversedFiles >= 500) { truncated = true; break }
                traversedFiles += 1
                val protected = isProtected(path)
                val readable = isText(node)
                // Protected text files are reported as not readable and never get content.
                val item = JSONObject().put("path", path).put("size", node.size).put("protected", protected).put("readable", readable && !protected)
                // node.size is 0 when the provider omits it, so such files pass this check and
                // readText's cap does the limiting. Example: with 119,000 characters used, a
                // 2,000-character file is read but not attached and truncated is set; smaller
                // later files can still fit.
                if (readable && !protected && node.size <= 512 * 1024 && contentCharacters < 120_000) {
                    try {
                        val content = readText(node, 512 * 1024)
                        if (contentCharacters + content.length <= 120_000) {
                            item.put("content", content)
                            contentCharacters += content.length
                        } else truncated = true
                    } catch (_: Exception) {
                        item.put("error", "Não foi possível carregar o conteúdo automaticamente.")
                    }
                }
                files.put(item)
            }
            if (traversedFiles >= 500) break
        }
        return JSONObject()
            .put("root", root.name)
            .put("kind", "directory")
            .put("platform", "android")
            .put("files", files)
            .put("truncated", truncated)
            .put("contentChars", contentCharacters)
    }

    /**
     * The protection check uses the normalized requested path; since isProtected lowercases, a
     * different letter case in the request does not bypass it.
     */
    fun readFile(relativePath: String): JSONObject {
        val path = normalizePath(relativePath)
        val node = requireNode(path)
        require(!node.isDirectory) { "Escolha um arquivo, não uma pasta." }
        if (isProtected(path)) {
            throw SecurityException("Este arquivo é protegido e não é aberto automaticamente.")
        }
        return JSONObject().put("path", path).put("content", readText(node))
    }

    /**
     * Each call makes a new timestamped folder under filesDir.
     */
    private fun backupRoot(): File {
        val timestamp = SimpleDateFormat("", Locale.US).format(Date())
        return File(context.filesDir, "cibe-project-backups/$timestamp").apply { mkdirs() }
    }

    /**
     * total is a one-element array so every recursive call shares one running byte count, checked
     * against 25 MiB (26,214,400 bytes) using the provider-reported size and advanced by the bytes
     * actually copied. Exceeding it throws before the caller changes anything, leaving any partial
     * backup in place.
     */
    private fun backupNode(node: Node, target: File, total: LongArray) {
        if (node.isDirectory) {
            target.mkdirs()
            listChildren(node).forEach { backupNode(it, File(target, it.name), total) }
            return
        }
        require(total[0] + node.size <= 25L * 1024 * 1024) { "O item é grande demais para criar um backup seguro antes da exclusão." }
        target.parentFile?.mkdirs()
        resolver.openInputStream(node.uri)?.use { input -> target.outputStream().use { total[0] += input.copyTo(it) } }
            ?: error("Não foi possível criar o backup antes da alteração.")
    }

    /**
     * The backup mirrors the project-relative path, and its absolute path is returned for the
     * caller's result.
     */
    private fun backupExisting(node: Node, relativePath: String): String {
        val target = File(backupRoot(), normalizePath(relativePath))
        backupNode(node, target, longArrayOf(0))
        return target.absolutePath
    }

    /**
     * Content over 1 MiB of UTF-8 is rejected before any folder is created. An existing file
     * matched case-insensitively keeps its own name, is backed up and then overwritten; otherwise
     * a new document is created.
     */
    fun writeFile(relativePath: String, content: String): JSONObject {
        require(content.toByteArray(Charsets.UTF_8).size <= 1024 * 1024) { "" }
        val path = normalizePath(relativePath)
        val (parentPath, name) = splitParent(path)
        val parent = ensureDirectory(parentPath)
        var node = listChildren(parent).firstOrNull { it.name.equals(name, ignoreCase = true) }
        require(node?.isDirectory != true) { "Já existe uma pasta com esse nome." }
        val backupPath = node?.let { backupExisting(it, path) }
        if (node == null) {
            // guessContentTypeFromName returns null for unknown extensions, hence the text/plain
            // fallback.
            val mime = URLConnection.guessContentTypeFromName(name) ?: "text/plain"
            val uri = DocumentsContract.createDocument(resolver, parent.uri, mime, name) ?: error("O Android não permitiu criar o arquivo.")
            node = queryNode(uri, parent.uri)
        }
        resolver.openOutputStream(node.uri, "")?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            ?: error("O Android não permitiu gravar o arquivo.")
        return JSONObject().put("saved", true).put("path", path).apply {
            backupPath?.let { put("backupPath", it) }
        }
    }

    /**
     * Succeeds as well when the folder already exists, still reporting created true; a file in the
     * way throws.
     */
    fun createDirectory(relativePath: String): JSONObject {
        val path = normalizePath(relativePath)
        ensureDirectory(path)
        return JSONObject().put("created", true).put("path", path)
    }

    /**
     * The path must be non-empty, so the root cannot be deleted here. The backup happens first, so
     * an item too large to back up is never deleted, and a false result from the provider becomes
     * IllegalStateException.
     */
    fun deletePath(relativePath: String): JSONObject {
        val path = normalizePath(relativePath)
        val node = requireNode(path)
        val backupPath = backupExisting(node, path)
        check(DocumentsContract.deleteDocument(resolver, node.uri)) { "O provedor de arquivos recusou a exclusão." }
        return JSONObject().put("deleted", true).put("path", path).put("backupPath", backupPath)
    }

    /**
     * The destination must not already exist, even under another letter case, and its parent
     * folders are created first. The provider keeps the source name, so a differing name is
     * applied afterwards; the comparison is case-sensitive, so a case-only change also triggers a
     * rename. Example: copying "a/App.kt" to "b/Main.kt" creates b/App.kt, then renames it to
     * Main.kt.
     */
    private fun relocate(sourcePath: String, destinationPath: String, move: Boolean): JSONObject {
        val source = requireNode(normalizePath(sourcePath))
        val destination = normalizePath(destinationPath)
        require(find(destination) == null) { "O destino já existe: $destination" }
        val (destinationParentPath, destinationName) = splitParent(destination)
        val destinationParent = ensureDirectory(destinationParentPath)
        val result = if (move) {
            DocumentsContract.moveDocument(resolver, source.uri, source.parentUri ?: throw SecurityException("Não é permitido mover a raiz do projeto."), destinationParent.uri)
        } else {
            DocumentsContract.copyDocument(resolver, source.uri, destinationParent.uri)
        } ?: error("Este provedor de arquivos não oferece suporte a esta operação.")
        val moved = queryNode(result, destinationParent.uri)
        if (moved.name != destinationName) {
            val renamed = DocumentsContract.renameDocument(resolver, moved.uri, destinationName)
                ?: error("" + (if (move) "movido" else "copiado") + "")
            queryNode(renamed, destinationParent.uri)
        }
        return JSONObject()
            .put(if (move) "moved" else "copied", true)
            .put("source", normalizePath(sourcePath))
            .put("destination", destination)
            .put("path", destination)
    }

    /**
     * Both delegate to relocate; only the move flag differs.
     */
    fun copyPath(source: String, destination: String) = relocate(source, destination, false)
    fun movePath(source: String, destination: String) = relocate(source, destination, true)
}
