/*
 * Tests MediaReferenceParser. imeta message tags are turned into media references, with their
 * locators, hashes, nonce, version, file details and epoch. The locators are then narrowed to
 * those safe to download, using an injected DNS resolver so no real lookup happens.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MessageTagFfi
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaReferenceParserTest {
    /**
     * The tags are a non-imeta "p" tag, a full imeta with two url entries, an imeta with only a
     * MIME type, and a voice imeta.
     */
    private val tags = listOf(
        MessageTagFfi(listOf("p", "ab")),
        MessageTagFfi(
            listOf(
                "imeta", "url https://public.example/blob", "url https://internal.example/blob", "m video/mp4",
                "x cafe", "ox beef", "n 00ff", "v mip04-v2", "filename clip.mp4", "dim 640x480", "thumbhash AAAA", "epoch 3",
            ),
        ),
        MessageTagFfi(listOf("imeta", "m image/png")),
        MessageTagFfi(listOf("imeta", "url https://public.example/voice", "m audio/ogg")),
    )

    @Test
    fun imetaTagsBecomeReferences() {
        val refs = MediaReferenceParser.parseAllImetaTags(tags)
        // Two references result, because the "p" tag and the imeta without a url yield none.
        assertEquals(2, refs.size)
        val video = refs[0]
        assertEquals(listOf("https://public.example/blob", "https://internal.example/blob"), video.locators.map { it.value })
        // The keys map as follows: x to the ciphertext hash, ox to the plaintext hash, n to the
        // nonce and v to the version.
        assertEquals(listOf("cafe", "beef", "00ff", "mip04-v2"), listOf(video.ciphertextSha256, video.plaintextSha256, video.nonceHex, video.version))
        assertEquals(listOf("clip.mp4", "640x480", "AAAA"), listOf(video.fileName, video.dim, video.thumbhash))
        // The "epoch 3" entry is parsed into an unsigned source epoch.
        assertEquals(3UL, video.sourceEpoch)
        // The video/mp4 type marks the first reference as video, and audio/ogg marks the second as
        // audio.
        assertTrue(MediaReferenceParser.isVideoMedia(video) && MediaReferenceParser.isAudioMedia(refs[1]))
    }

    @Test
    fun downloadsGoOnlyToHttpsHostsOnPublicAddresses() = runBlocking {
        val video = MediaReferenceParser.parseAllImetaTags(tags)[0]
        // Resolves public.example to a public address and internal.example to a private 10.x
        // address; any other host gets null.
        val resolver = { host: String ->
            when (host) {
                "public.example" -> listOf(InetAddress.getByName("93.184.216.34"))
                "internal.example" -> listOf(InetAddress.getByName("10.0.0.5"))
                else -> null
            }
        }
        // The locator whose host resolves to a private address is dropped, and the public https
        // one is kept in order.
        val safe = MediaReferenceParser.safeDownloadReference(video, resolver)
        assertEquals(listOf("https://public.example/blob"), safe.locators.map { it.value })
        // This rebuilds the list as the private-host locator followed by a plain-http copy of the
        // public one, so neither locator passes.
        val unsafe = video.copy(locators = video.locators.drop(1) + video.locators[0].copy(value = "http://public.example/blob"))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { MediaReferenceParser.safeDownloadReference(unsafe, resolver) }
        }
        // JUnit needs a void test method, so the last expression makes runBlocking return Unit and
        // not the caught exception.
        Unit
    }
}
