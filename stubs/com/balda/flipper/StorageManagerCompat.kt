package com.balda.flipper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/**
 * Part of a small replacement for the Flipper storage library (com.balda.flipper, not served here),
 * over Android's storage access framework: a root is a document tree that the user picked, usable
 * while the app holds a persisted read and write permission on it.
 */
class StorageManagerCompat(ctx: Context) {

    class Root(val uri: Uri) {

        fun isAccessGranted(ctx: Context): Boolean =
            ctx.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }

        fun toRootDirectory(ctx: Context): DocumentFile? = DocumentFile.fromTreeUri(ctx, uri)
    }

    /** The root of a tree uri, or null when the uri names no document tree. */
    fun getRoot(ctx: Context, uri: Uri): Root? =
        if (DocumentsContract.isTreeUri(uri)) Root(uri) else null

    /**
     * The root of the tree that the folder picker answered with [treeIntent] (named [name]), with
     * its permission persisted; null when the answer holds no tree or no permission to keep.
     */
    fun addRoot(ctx: Context, name: String, treeIntent: Intent): Root? {
        val root = treeIntent.data?.let { getRoot(ctx, it) } ?: return null
        try {
            ctx.contentResolver.takePersistableUriPermission(root.uri, ACCESS_FLAGS)
        } catch (e: SecurityException) {
            return null
        }
        return root
    }

    /** The intent of the folder picker, whose answer is handed to [addRoot]. */
    fun requireExternalAccess(ctx: Context): Intent? =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(ACCESS_FLAGS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

    companion object {
        private const val ACCESS_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
