// Stand-in for the phone's document storage behind the system folder picker, which Robolectric
// lacks: the platform's own file-backed DocumentsProvider over a local folder, with document ids
// "primary:<path>" under the authority of the device's external storage, plus the copy that the
// platform class leaves out; and for the media scanner that the platform class tells of each
// change. Compiled with the tests only.
package com.example.cibeia

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import com.android.internal.content.FileSystemProvider
import java.io.File
import org.robolectric.Robolectric

class LocalDocumentsProvider : FileSystemProvider() {
    lateinit var storage: File

    override fun onCreate(): Boolean {
        onCreate(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE))
        return true
    }

    override fun getFileForDocId(docId: String, visible: Boolean): File = File(storage, docId.removePrefix("primary:"))

    override fun getDocIdForFile(file: File): String = "primary:" + file.canonicalFile.relativeTo(storage.canonicalFile).path

    override fun buildNotificationUri(docId: String): Uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId)

    /**
     * Lists no roots, unlike the device's external storage provider, which lists its storage
     * volumes; the tests reach documents only through a tree Uri.
     */
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: emptyArray())

    override fun copyDocument(sourceDocumentId: String, targetParentDocumentId: String): String {
        val source = getFileForDocId(sourceDocumentId, false)
        val target = FileUtils.buildUniqueFile(getFileForDocId(targetParentDocumentId, false), source.name)
        source.copyRecursively(target)
        return getDocIdForFile(target)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        /** Registers the provider over [storage], as the device has its storage's provider. */
        fun install(storage: File): LocalDocumentsProvider {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
            return Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(info).get()
                .also { it.storage = storage }
        }
    }
}

/** The device's media scanner: nothing in a project folder is media, so each scan finds no media Uri. */
class MediaScanner : ContentProvider() {
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle()
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
