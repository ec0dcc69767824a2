package dev.ipf.whitenoise.android.ui.common

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.Date

/**
 * The time of day of [recordedAt] (Unix seconds) in the device's 12/24-hour style, remembered per
 * value so list rows do not re-format on every recomposition.
 */
@Composable
fun rememberedClockTime(recordedAt: ULong): String {
    val context = LocalContext.current
    return remember(context, recordedAt) {
        DateFormat.getTimeFormat(context).format(Date(recordedAt.toLong() * 1000L))
    }
}
