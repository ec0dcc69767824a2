package dev.ipf.whitenoise.android.ui.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The longest side a picture is decoded at for scanning; larger ones are sampled down. */
private const val MAX_SCAN_SIDE = 2048

/**
 * A launcher that scans a QR code from a picture the user picks (a photo or screenshot of the
 * code) and hands its text to [onResult]; null when the picture holds no readable code. Picking
 * nothing calls nothing.
 */
@Composable
fun rememberQrCodeScanLauncher(onResult: (String?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val currentOnResult by rememberUpdatedState(onResult)
    val scope = rememberCoroutineScope()
    // The picture is decoded off the main thread; the result comes back on it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { currentOnResult(withContext(Dispatchers.Default) { decodeQrCode(context, uri) }) }
    }
    return { launcher.launch("image/*") }
}

/** The text of the QR code in the image at [uri], or null when there is none or it can't be read. */
internal fun decodeQrCode(context: Context, uri: Uri): String? {
    val bitmap = runCatching {
        // Bounds first, then a copy sampled down to at most MAX_SCAN_SIDE, not the full camera photo.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SCAN_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull() ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
        QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.TRY_HARDER to true),
        ).text
    } catch (e: ReaderException) {
        null
    }
}
