package dev.ipf.whitenoise.android.state

/** One reaction on a message as the reactors sheet lists it: who, with which emoji, and when. */
data class ReactionParticipant(
    val sender: String,
    val emoji: String,
    val reactedAt: ULong,
)
