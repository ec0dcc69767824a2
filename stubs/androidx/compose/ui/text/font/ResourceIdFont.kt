// Stand-in for Android Compose's androidx.compose.ui.text.font.Font(resId, weight): Compose desktop's own
// Font(resId, ...) makes a ResourceFont its font loader can't load, so this (the more specific call for
// two arguments) reads the font resource's bytes through the application's resources when the font is loaded.
@file:JvmName("StubResourceIdFontKt")
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight): Font =
    androidx.compose.ui.text.platform.Font(
        identity = "font-resource-$resId",
        getData = { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight = weight,
    )
