/*
 * Wraps the MediaRouter singleton with one selector for remote-playback routes, shared by
 * discovery and the cast button so both work on the same kind of route. initialize registers the
 * callback with active discovery and cleanup removes it, so they are called in pairs around the
 * time the player is shown. Route selection reaches the caller as true and unselection as false,
 * whatever the route or the reason.
 */
package com.example.new_sonic.utils

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

/**
 * Finds remote-playback routes while the player is shown and tells [onCastStateChanged] when one
 * is selected or left.
 */
class CastHelper(context: Context, private val onCastStateChanged: (Boolean) -> Unit) {
    private val mediaRouter = MediaRouter.getInstance(context)
    private val routeSelector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    private val callback = object : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            onCastStateChanged(true)
        }

        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            onCastStateChanged(false)
        }
    }

    fun initialize() {
        // With CALLBACK_FLAG_REQUEST_DISCOVERY the router keeps scanning actively for matching
        // routes while this callback is registered.
        mediaRouter.addCallback(routeSelector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
    }

    fun setupCastButton(button: MediaRouteButton) {
        // Gives the button the same selector, so its chooser lists only remote-playback routes.
        button.routeSelector = routeSelector
    }

    fun cleanup() {
        mediaRouter.removeCallback(callback)
    }
}
