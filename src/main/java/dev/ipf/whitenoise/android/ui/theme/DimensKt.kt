@file:JvmName("DimensKt")

package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Shared full-pill shape for rounded chrome. */
val PillShape = RoundedCornerShape(50)
