/*
 * Runs the block with marmot()'s instance as receiver and returns the block's result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun <T> WhiteNoiseAppState.withMarmot(block: suspend Marmot.() -> T): T =
    block(marmot())
