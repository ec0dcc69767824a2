/*
 * Records that the disappearing-messages tooltip has been shown, then displays it.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showDisappearingTooltip(
    appState: WhiteNoiseAppState,
    timerTooltipState: TooltipState,
) {
    // The flag is set before the suspending show() call, so it is already recorded while the
    // tooltip is open.
    appState.markDisappearingTooltipShown()
    timerTooltipState.show()
}
