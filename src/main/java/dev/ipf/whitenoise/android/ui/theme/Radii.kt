/*
 * Fixed dp scale for corner radii, ascending from 8 (sm) to 24 (xl).
 */
package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.ui.unit.dp

object Radii {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}
