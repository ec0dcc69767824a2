/*
 * Sealed image-search failures, so callers can tell empty query, missing token and bad response
 * apart.
 */
package dev.ipf.whitenoise.android.media

internal sealed class ImageSearchException(message: String) : Exception(message) {
    class EmptyQuery : ImageSearchException("empty query")
    class MissingToken : ImageSearchException("missing token")
    class BadResponse : ImageSearchException("bad response")
}
