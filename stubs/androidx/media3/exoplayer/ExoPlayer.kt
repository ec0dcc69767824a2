// Stand-in for androidx.media3.exoplayer.ExoPlayer (Google's media3, an Android-only AAR), over
// android.media.MediaPlayer: build, set one item, prepare, play / pause / seek, report playing
// changes and errors to listeners, release.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** The subset of media3's ExoPlayer the app uses. */
interface ExoPlayer {
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    var playWhenReady: Boolean

    fun addListener(listener: Player.Listener)
    fun removeListener(listener: Player.Listener)
    fun setMediaItem(item: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun release()

    class Builder(private val context: Context) {
        fun build(): ExoPlayer = MediaPlayerExoPlayer(context.applicationContext ?: context)
    }
}

private class MediaPlayerExoPlayer(private val context: Context) : ExoPlayer {
    private val listeners = LinkedHashSet<Player.Listener>()
    private var item: MediaItem? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var released = false

    override val isPlaying: Boolean get() = prepared && runCatching { player?.isPlaying == true }.getOrDefault(false)
    override val currentPosition: Long get() = if (prepared) runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L) else 0L
    /**
     * Gives 0 when the duration is unknown, where media3 gives C.TIME_UNSET.
     */
    override val duration: Long get() = if (prepared) runCatching { player?.duration?.toLong() ?: 0L }.getOrDefault(0L) else 0L
    override var playWhenReady: Boolean = false
        set(value) {
            field = value
            if (prepared) if (value) play() else pause()
        }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun setMediaItem(item: MediaItem) {
        this.item = item
        player?.release()
        player = null
        prepared = false
    }

    private fun fail(error: Throwable) {
        prepared = false
        val exception = PlaybackException(error.message, error)
        listeners.toList().forEach { it.onPlayerError(exception) }
    }

    /**
     * Unlike media3, which prepares in the background, this blocks the calling thread until
     * MediaPlayer.prepare returns.
     */
    override fun prepare() {
        if (released) return
        val source = item ?: return
        try {
            val mp = MediaPlayer()
            mp.setDataSource(context, source.uri)
            mp.setOnCompletionListener { listeners.toList().forEach { it.onIsPlayingChanged(false) } }
            mp.setOnErrorListener { _, what, extra ->
                fail(IllegalStateException("MediaPlayer error $what/$extra"))
                true
            }
            mp.prepare()
            player = mp
            prepared = true
            if (playWhenReady) play()
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * Unlike media3, play leaves playWhenReady unchanged, and listeners hear onIsPlayingChanged
     * even when the state did not change.
     */
    override fun play() {
        val mp = player ?: return
        if (!prepared) return
        runCatching { mp.start() }.onFailure(::fail).onSuccess { listeners.toList().forEach { it.onIsPlayingChanged(true) } }
    }

    override fun pause() {
        val mp = player ?: return
        if (!prepared) return
        runCatching { mp.pause() }.onSuccess { listeners.toList().forEach { it.onIsPlayingChanged(false) } }
    }

    override fun seekTo(positionMs: Long) {
        // A seek before preparation is dropped, where media3 applies it once ready.
        if (prepared) runCatching { player?.seekTo(positionMs.toInt()) }
    }

    override fun release() {
        released = true
        prepared = false
        runCatching { player?.release() }
        player = null
        listeners.clear()
    }
}
