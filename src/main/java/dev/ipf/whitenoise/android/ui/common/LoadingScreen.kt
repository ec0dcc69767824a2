package dev.ipf.whitenoise.android.ui.common

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R

/**
 * Full-screen wait: the app mark over a spinner. Shown while the core starts and while a
 * notification tap is being routed.
 */
@Composable
fun LoadingScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WhiteNoiseLogo(size = 96.dp)
            CircularProgressIndicator()
        }
    }
}

/** The app mark, described for screen readers as the logo. */
@Composable
fun WhiteNoiseLogo(size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoded once per context; the mark is a small bundled bitmap.
    val mark = remember(context) {
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_wn_mark)?.asImageBitmap()
    }
    if (mark != null) {
        Image(
            bitmap = mark,
            contentDescription = stringResource(R.string.white_noise_logo),
            modifier = modifier.size(size),
        )
    }
}
