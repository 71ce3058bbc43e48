/*
 * Covers the update flow the app runs on start when the server reports a newer version: the
 * dialog, skipping, downloading, and handing the package to the installer. It also covers the
 * install-permission detour, retry after a failed download, and a server with the same version.
 * Started activities are taken in order from the shadow activity's queue. Install permission is
 * set on the shadow package manager. restartServer swaps the rule's server for a new one on the
 * same port, so the app's requests still reach it mid-test.
 */
package com.example.new_sonic

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J6: the version check on the start, the update dialog, the download and the install hand-off. */
@RunWith(AndroidJUnit4::class)
class SelfUpdateTest {
    /**
     * Built with newerVersion = true, so every test here begins with the update dialog unless the
     * server is restarted.
     */
    @get:Rule(order = 0)
    val server = ReplacementServerRule(newerVersion = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    /** Robolectric gives each test new folders; FileProvider keeps the first test's in a static cache. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun waitForText(text: String) = compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Peeking waits without consuming; nextStartedActivity then removes the intent, so repeated
     * calls return intents in launch order.
     */
    private fun nextStartedActivity(): Intent {
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        return shadowOf(compose.activity).nextStartedActivity
    }

    /**
     * Sets what PackageManager.canRequestPackageInstalls reports to the app.
     */
    private fun allowInstalls(allowed: Boolean) =
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun updateDialogShowsOnStartAndSkipGoesOn() {
        waitForText("Update available: 1.2.0")
        // The version is checked exactly once per start.
        assertEquals(1, server.requests("api.streaming.example", "/sonic_native_version").size)
        compose.onNodeWithText("Skip").performClick()
        // Skip leaves the dialog for a screen with a text field.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun updateDownloadsAndHandsThePackageToTheInstaller() {
        allowInstalls(true)
        waitForText("Update")
        compose.onNodeWithText("Update").performClick()

        val install = nextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data URI is a content URI from the app's FileProvider authority, naming the file
        // written to external Downloads.
        assertEquals("com.example.new_sonic.fileprovider", install.data!!.authority)
        assertEquals("update.apk", install.data!!.lastPathSegment)
        // The file on disk has the served package's length, and the package was fetched exactly
        // once.
        assertEquals(22L, File(compose.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").length())
        assertEquals(1, server.requests("api.streaming.example", "/static/apk/new_sonic-1.2.0.apk").size)
    }

    @Test
    fun withoutInstallPermissionThePermissionButtonsShow() {
        allowInstalls(false)
        waitForText("Update")
        compose.onNodeWithText("Update").performClick()
        waitForText("Allow Install Permission")

        compose.onNodeWithText("Allow Install Permission").performClick()
        val request = nextStartedActivity()
        // Without permission, the button opens the system screen for this app's unknown-source
        // setting, targeted by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        assertEquals("package:com.example.new_sonic", request.dataString)

        // Permission is flipped before the check button, so it goes straight on to the install
        // intent.
        allowInstalls(true)
        compose.onNodeWithText("Check Install Permission").performClick()
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().action)
    }

    /** Starts the server again on its port, with the app's own version when [sameVersion]. */
    private fun restartServer(sameVersion: Boolean = false) {
        // Keeps the port because the running app still addresses the server there.
        val port = server.server.port()
        server.server.stop()
        server.server = startReplacementServer(newerVersion = !sameVersion, port = port)
    }

    @Test
    fun failedDownloadOffersRetryWhichDownloadsAgain() {
        allowInstalls(true)
        waitForText("Update")
        // Stopping the server before clicking makes the download fail and shows Retry.
        server.server.stop()
        compose.onNodeWithText("Update").performClick()
        waitForText("Retry")

        restartServer()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().action)
    }

    @Test
    fun sameVersionOnTheServerShowsNoDialog() {
        restartServer(sameVersion = true)
        // A text field appearing with no Skip button shows the start went on without a dialog.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, server.requests("api.streaming.example", "/sonic_native_version").size)
        compose.onNodeWithText("Skip").assertDoesNotExist()
    }
}
