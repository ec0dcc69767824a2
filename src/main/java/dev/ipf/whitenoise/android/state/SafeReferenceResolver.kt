/*
 * Builds a download reference by passing the media reference and a host lookup function to
 * MediaReferenceParser.safeDownloadReference.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import java.net.InetAddress

internal class SafeReferenceResolver(
    private val reference: MediaAttachmentReferenceFfi,
) {
    suspend operator fun invoke(): MediaAttachmentReferenceFfi =
        MediaReferenceParser.safeDownloadReference(reference, ::resolveHost)

    /**
     * Returns all addresses found for the host, or null when the lookup throws, such as for an
     * unknown host.
     */
    private fun resolveHost(host: String): List<InetAddress>? =
        runCatching { InetAddress.getAllByName(host).toList() }.getOrNull()

}
