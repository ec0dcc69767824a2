/*
 * Launches the share intent built for a transcript file, then records the launch in a flag the
 * caller holds.
 */
package dev.ipf.whitenoise.android.ui.group

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import java.io.File

import kotlin.jvm.internal.Ref

internal fun exportTranscript(
    transcriptShareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    file: File,
    shareSheetLaunched: Ref.BooleanRef,
) {
    transcriptShareLauncher.launch(conversationTranscriptShareIntent(context, file))
    // The flag is set only after launch returns, so if launch throws it keeps its old value.
    shareSheetLaunched.element = true
}
