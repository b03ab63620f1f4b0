/*
 * Writes invoice PDFs into an invoices subdirectory of a cache directory, and later deletes
 * matching files after passing each one to a revoke callback.
 */
package com.ixtazo.mobile

import java.io.File
import java.io.IOException

internal object InvoiceCache {
    @Throws(IOException::class)
    private fun directory(cache: File): File = File(cache.canonicalFile, "invoices").canonicalFile.also {
        // Fails if canonicalisation moved the directory out from directly under the cache root.
        require(it.parentFile == cache.canonicalFile)
    }

    @Throws(IOException::class)
    fun write(cache: File, id: Long, bytes: ByteArray): File {
        require(id > 0)
        val directory = directory(cache)
        require(directory.isDirectory || directory.mkdirs())
        // The random part createTempFile adds to the name keeps repeated writes for one id from
        // colliding.
        return File.createTempFile("invoice-$id-", ".pdf", directory).apply { writeBytes(bytes) }
    }

    @Throws(IOException::class)
    fun clear(cache: File, revoke: (File) -> Unit) {
        val directory = directory(cache)
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.canonicalFile.parentFile == directory &&
                file.name.matches(Regex("invoice-[0-9]+(?:-[a-zA-Z0-9-]+)?\\.pdf"))
            ) {
                revoke(file)
                file.delete()
            }
        }
    }
}
