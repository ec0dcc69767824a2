package dev.ipf.whitenoise.android.media

import java.io.File
import java.security.MessageDigest

/**
 * Decrypted media bytes kept on disk under [directory], one file per cache key (named by the key's
 * SHA-256), next to the hash of the encrypted blob they came from.
 */
class DiskByteCache(private val directory: File) {
    private val lock = Any()
    private var generation = 0L

    /** A token that publishes until the next [clear]. */
    fun publicationToken(): DiskByteCachePublicationToken = synchronized(lock) {
        DiskByteCachePublicationToken(generation)
    }

    /**
     * Stores [bytes] for [cacheKey] with [encryptedHash]; false, storing nothing, when the cache
     * was cleared after [publicationToken] was taken or the write fails. The file is written aside
     * and renamed, so readers never see half of it.
     */
    fun put(cacheKey: String, bytes: ByteArray, publicationToken: DiskByteCachePublicationToken, encryptedHash: String): Boolean =
        synchronized(lock) {
            if (publicationToken.generation != generation) return false
            runCatching {
                directory.mkdirs()
                val name = fileName(cacheKey)
                val temp = File(directory, "$name.tmp")
                temp.writeBytes(bytes)
                File(directory, "$name.hash").writeText(encryptedHash)
                if (!temp.renameTo(File(directory, name))) error("rename failed")
            }.isSuccess
        }

    /** The bytes for [cacheKey], when stored from the blob whose hash is [encryptedHash]. */
    fun get(cacheKey: String, encryptedHash: String): ByteArray? = synchronized(lock) {
        val name = fileName(cacheKey)
        val stored = runCatching { File(directory, "$name.hash").readText() }.getOrNull() ?: return null
        if (!stored.equals(encryptedHash, ignoreCase = true)) return null
        runCatching { File(directory, name).readBytes() }.getOrNull()
    }

    /** Deletes every entry and retires all tokens taken so far. */
    fun clear() {
        synchronized(lock) {
            generation++
            directory.listFiles()?.forEach { it.delete() }
        }
    }

    private fun fileName(cacheKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(cacheKey.toByteArray()).joinToString("") { "%02x".format(it) }
}
