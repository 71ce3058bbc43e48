/*
 * Lets a Compose disposable effect run the cast helper's cleanup when the effect ends.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import com.example.new_sonic.utils.CastHelper

class CastHelperDisposable(private val castHelper: CastHelper) : DisposableEffectResult {
    override fun dispose() {
        castHelper.cleanup()
    }
}
