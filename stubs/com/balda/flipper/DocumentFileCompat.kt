package com.balda.flipper

import androidx.documentfile.provider.DocumentFile

/**
 * Part of a small replacement for the Flipper storage library (com.balda.flipper, not served here).
 */
object DocumentFileCompat {

    /** The file [name] in [dir]: the one that is there, else a new one of type [mime]. */
    @JvmStatic
    @Throws(OperationFailedException::class)
    fun getFile(dir: DocumentFile, name: String, mime: String): DocumentFile {
        val existing = dir.findFile(name)
        if (existing != null && existing.isFile) {
            return existing
        }
        return dir.createFile(mime, name) ?: throw OperationFailedException("Cannot create $name in ${dir.uri}")
    }
}
