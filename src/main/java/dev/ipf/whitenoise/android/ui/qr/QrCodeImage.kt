/*
 * Shows a QR code for a string on a white rounded card, building the bitmap away from the main
 * thread. The composable starts with no image and shows a spinner. produceState then runs qrBitmap
 * on Dispatchers.Default and swaps in the finished image. qrBitmap asks QrCodeEncoder for a square
 * array of ARGB pixels and copies it into a Bitmap.
 */
package dev.ipf.whitenoise.android.ui.qr

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.QrCodeEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QrCodeImage(
    content: String,
    contentDescription: String? = stringResource(R.string.profile_qr_code),
) {
    // Content is the key, so a new string restarts the generation job.
    val image by produceState<ImageBitmap?>(initialValue = null, content) {
        value = withContext(Dispatchers.Default) {
            // The image is built at 900 px and scaled by ContentScale.Fit into the 257 dp box,
            // after 16 dp padding on each side.
            qrBitmap(content, 900).asImageBitmap()
        }
    }
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        tonalElevation = 1.dp,
    ) {
        if (image == null) {
            // The placeholder has the same size as the image, so the card keeps its size when the
            // code appears.
            Box(
                modifier = Modifier.size(QrCodeSize),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            Image(
                bitmap = image!!,
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(QrCodeSize)
                    .padding(16.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

private fun qrBitmap(content: String, size: Int): Bitmap {
    val pixels =
        QrCodeEncoder.pixels(
            content = content,
            size = size,
            foregroundArgb = android.graphics.Color.BLACK,
            backgroundArgb = android.graphics.Color.WHITE,
        )
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        // The stride equals size, so the array must hold size*size values row by row, for example
        // 900*900 = 810000.
        setPixels(pixels, 0, size, 0, 0, size, size)
    }
}

private val QrCodeSize = 257.dp
