// Stand-in for androidx.media3.common.Player and PlaybackException (Google's media3, an
// Android-only AAR): the listener callbacks the app reacts to.
package androidx.media3.common

/** Playback failure reported to [Player.Listener.onPlayerError]. */
class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

/** The listener half of media3's Player interface. */
interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onPlayerError(error: PlaybackException) {}
    }
}
