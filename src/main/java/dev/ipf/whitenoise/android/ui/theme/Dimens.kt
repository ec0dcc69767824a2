/*
 * Fixed spacing scale in dp, ascending from 2 dp (spaceXxs) to 32 dp (spaceXxl).
 */
package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    val spaceXxs = 2.dp
    val spaceXs = 4.dp
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
    val spaceXl = 24.dp
    val spaceXxl = 32.dp
}
