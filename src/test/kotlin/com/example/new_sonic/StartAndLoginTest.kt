/*
 * Runs the app's first screens against a replacement server that holds no login, so the splash
 * leads to the login screen. Each test then types or clicks, and reads both the toast the refusal
 * produces and the request the server recorded. The server refuses login codes and restores, so
 * only the refusal path and the sent fields are checked. waitForLogin and waitForToast are the
 * shared waits: the first waits for any editable field, the second for the newest toast text.
 */
package com.example.new_sonic

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** J1–J3: the start through the splash to the login screen, code login and restore. */
@RunWith(AndroidJUnit4::class)
class StartAndLoginTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule()

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    private fun waitForLogin() {
        // The login screen counts as ready once any node accepts text input.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForToast(): String {
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun splashGoesToLoginWithoutStoredCredentials() {
        waitForLogin()
        compose.onNodeWithText("Restore").assertExists()
    }

    @Test
    fun typedCodeKeepsOnlyDigitsAndShowsTheRefusal() {
        waitForLogin()
        // The letter and the dash in 12a-34 are dropped, so the server receives 1234.
        compose.onNode(hasSetTextAction()).performTextInput("12a-34")
        compose.onNodeWithText("Login").performClick()

        assertEquals("Invalid activation code", waitForToast())
        val sent = server.requests("api.streaming.example", "/login_code").single()
        assertEquals("1234", sent.form("username"))
        assertEquals("sonic", sent.form("app"))
    }

    @Test
    fun doneOnTheCodeFieldLogsIn() {
        waitForLogin()
        compose.onNode(hasSetTextAction()).performTextInput("987")
        compose.onNode(hasSetTextAction()).performImeAction()

        assertEquals("Invalid activation code", waitForToast())
        assertEquals("987", server.requests("api.streaming.example", "/login_code").single().form("username"))
    }

    @Test
    fun restoreSendsTheDeviceIdentifiersAndShowsTheRefusal() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The ID is set before the login screen appears, so the screen shows it and Restore sends
        // it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        waitForLogin()
        compose.onNodeWithText("a1b2c3d4").assertExists()
        compose.onNodeWithText("Restore").performClick()

        assertEquals("Device not registered", waitForToast())
        val sent = server.requests("api.streaming.example", "/restore").single()
        assertEquals("a1b2c3d4", sent.form("device_id"))
        assertEquals("sonic", sent.form("app"))
        assertEquals("okhttp/4.9.0", sent.header("User-Agent"))
    }

    @Test
    fun restoreWithoutIdentifiersSendsNothing() {
        waitForLogin()
        compose.onNodeWithText("Restore").performClick()
        // The checks run only when no MAC address is reported; otherwise the test asserts nothing.
        if (getMacAddress() == null) {
            assertEquals("Device identifiers not available", waitForToast())
            assertEquals(0, server.requests("api.streaming.example", "/restore").size)
        }
    }

    @Test
    fun navigationStateSurvivesRecreation() {
        waitForLogin()
        compose.activityRule.scenario.recreate()
        // Stopping the clock right after recreation tests the first frames: the splash must not
        // replay, and the login screen must already be there.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Splash").assertDoesNotExist()
        compose.onNodeWithText("Restore").assertExists()
    }
}
