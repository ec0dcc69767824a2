package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.material3.TooltipState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

private suspend fun showDisappearingTooltip(
    appState: WhiteNoiseAppState,
    timerTooltipState: TooltipState,
) {
    // The tooltip is marked shown before it is displayed, so it stays marked even if `show()` is
    // cancelled.
    appState.markDisappearingTooltipShown()
    timerTooltipState.show()
}
