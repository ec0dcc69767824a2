package dev.ipf.whitenoise.android.ui.medialibrary

// Tap handler for a media grid tile that reports the tile through [onTapTile].
internal class MediaTileTap(
    private val onTapTile: (SharedMediaTile) -> Unit,
    private val tile: SharedMediaTile,
) : () -> Unit {
    /**
     * Reports the tile captured at construction, not one chosen at tap time.
     */
    override fun invoke() = onTapTile(tile)
}
