/*
 * Tests DiskByteCache in a temporary directory. Bytes are stored under a key and served only when
 * the caller's blob hash matches, ignoring case. clear() removes them and also invalidates
 * publication tokens taken before it, so a put made with an old token fails.
 */
package dev.ipf.whitenoise.android.media

import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiskByteCacheTest {
    @Test
    fun bytesPublishUnderTheirBlobHashUntilTheCacheIsCleared() {
        val cache = DiskByteCache(Files.createTempDirectory("media-cache").toFile())
        // The token is taken before the put, the way an upload would take it before it starts.
        val token = cache.publicationToken()
        // The hash is stored as "ABCD" and looked up as "abcd", so the check ignores case.
        assertTrue(cache.put("g1/m1/0", byteArrayOf(1, 2, 3), token, "ABCD"))
        assertArrayEquals(byteArrayOf(1, 2, 3), cache.get("g1/m1/0", "abcd"))
        // The same key with a different hash is treated as a miss.
        assertNull(cache.get("g1/m1/0", "other"))

        cache.clear()
        assertNull(cache.get("g1/m1/0", "abcd"))
        // An upload that started before the clear must not bring its bytes back.
        assertFalse(cache.put("g1/m1/0", byteArrayOf(4), token, "abcd"))
        // A token taken after the clear is accepted again.
        assertTrue(cache.put("g1/m1/0", byteArrayOf(4), cache.publicationToken(), "abcd"))
    }
}
