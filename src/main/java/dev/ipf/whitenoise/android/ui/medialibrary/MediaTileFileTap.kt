package dev.ipf.whitenoise.android.ui.medialibrary

import java.io.File

// Tap handler for a media grid tile that is handed the tile's file; the file is ignored and the
// tile is reported through [onTapTile].
internal class MediaTileFileTap(
    private val onTapTile: (SharedMediaTile) -> Unit,
    private val tile: SharedMediaTile,
) : (File) -> Unit {
    /**
     * The file argument is unused; only the tile captured at construction is reported.
     */
    override fun invoke(file: File) = onTapTile(tile)
}
