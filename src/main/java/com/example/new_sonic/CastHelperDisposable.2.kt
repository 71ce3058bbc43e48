package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult

import com.example.new_sonic.utils.CastHelper

/**
 * Calls castHelper.cleanup when the effect that returned this object leaves composition.
 */
class CastHelperDisposable(private val castHelper: CastHelper) : DisposableEffectResult {
    override fun dispose() {
        castHelper.cleanup()
    }
}
