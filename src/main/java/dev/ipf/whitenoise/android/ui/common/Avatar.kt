package dev.ipf.whitenoise.android.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import dev.ipf.whitenoise.android.core.AvatarImageLoader

/**
 * A round profile picture. Until (or unless) the picture at [avatarUrl] loads, the first letter of
 * [displayName] stands on a colour that follows [accountIdHex], so one person keeps one colour
 * everywhere.
 */
@Composable
fun Avatar(
    displayName: String,
    accountIdHex: String,
    size: Dp,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
) {
    // Reloaded when the link changes; the loader keeps recent pictures in memory.
    val picture by produceState<ImageBitmap?>(initialValue = null, avatarUrl) {
        value = AvatarImageLoader.loadBitmap(avatarUrl)?.asImageBitmap()
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(avatarFallbackColor(accountIdHex)),
        contentAlignment = Alignment.Center,
    ) {
        val loaded = picture
        if (loaded != null) {
            // The name is read out by the row around the avatar, so the picture itself is silent.
            Image(
                bitmap = loaded,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                text = avatarInitial(displayName),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() },
            )
        }
    }
}

/** The first character of the name (a whole emoji or letter), upper-cased; "?" for a blank name. */
internal fun avatarInitial(displayName: String): String {
    val trimmed = displayName.trim()
    if (trimmed.isEmpty()) return "?"
    return String(Character.toChars(trimmed.codePointAt(0))).uppercase()
}

/** A mid-tone colour picked by the account id, light enough for white text on it. */
private fun avatarFallbackColor(accountIdHex: String): Color {
    val hue = Math.floorMod(accountIdHex.hashCode(), 360).toFloat()
    return Color.hsl(hue, saturation = 0.45f, lightness = 0.45f)
}
