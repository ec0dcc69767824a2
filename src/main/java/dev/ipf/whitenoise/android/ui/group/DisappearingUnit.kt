package dev.ipf.whitenoise.android.ui.group

import androidx.annotation.StringRes

/** A labelled unit of duration, its length in seconds and a maximum count. */
private data class DisappearingUnit(
    @param:StringRes val labelRes: Int,
    val seconds: Long,
    val max: Int,
)
