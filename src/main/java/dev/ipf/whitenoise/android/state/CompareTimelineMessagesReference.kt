/*
 * Exposes compareTimelineMessages as a function reference that callers can pass around as a value.
 */
package dev.ipf.whitenoise.android.state

internal val timelineMessageComparator = ::compareTimelineMessages
