package dev.ipf.whitenoise.android.ui.group

import androidx.annotation.StringRes

/** A labelled unit of duration, its length in seconds and a maximum count. */
internal data class DisappearingUnit(
    @param:StringRes val labelRes: Int,
    val seconds: Long,
    val max: Int,
)
