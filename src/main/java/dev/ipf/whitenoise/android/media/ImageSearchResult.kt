/*
 * One decoded search hit; only imageUrl and title are never null.
 */
package dev.ipf.whitenoise.android.media

internal data class ImageSearchResult(
    val imageUrl: String,
    val thumbnailUrl: String?,
    val sourceHost: String?,
    val dimensionsLabel: String?,
    val title: String,
)
