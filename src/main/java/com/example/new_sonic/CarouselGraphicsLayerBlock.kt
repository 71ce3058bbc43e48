/*
 * Applies animated scale, Y rotation and alpha to a graphics layer, reading each State value on
 * every invocation.
 */
package com.example.new_sonic

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class CarouselGraphicsLayerBlock(
    private val scale: State<Float>,
    private val rotationY: State<Float>,
    private val alpha: State<Float>
) : Function1<GraphicsLayerScope, Unit> {
    override operator fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        graphicsLayer.rotationY = rotationY.value
        graphicsLayer.alpha = alpha.value
        // Camera distance follows screen density, e.g. 8 × 2.5 gives 20.
        graphicsLayer.cameraDistance = 8 * graphicsLayer.density
    }
}
