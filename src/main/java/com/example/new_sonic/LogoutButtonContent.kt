/*
 * Draws a full-width red logout button that only sets the caller's showDialog state to true,
 * leaving confirmation and logging out to whatever reads that state. The isTV flag scales the
 * button height, icon and text size up.
 */
package com.example.new_sonic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LogoutButtonContent(
    isTV: Boolean,
    showDialog: MutableState<Boolean>) {
    // The click only sets the shared MutableState to true, which recomposes whatever reads
    // showDialog. Nothing here sets it back to false, so the dialog side must do that.
    Button(onClick = { showDialog.value = true },
        modifier =
            Modifier
                .fillMaxWidth()
                .height(
                    if (isTV) 56.dp else 48.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Red.copy(alpha = 0.8f)
        ),
        shape = RoundedCornerShape(24.dp),
        elevation =
            ButtonDefaults.buttonElevation(
                defaultElevation = 6.dp)) {
        // The white tint replaces the drawable's own colors so the icon matches the label.
        Image(painterResource(R.drawable.log_out),
            "Logout",
            modifier = Modifier.size(
                size = if (isTV) 24.dp else 20.dp),
            colorFilter = ColorFilter.tint(Color.White))
        Spacer(modifier = Modifier.width(8.dp))
        // With isTV true the button is 56 dp tall, with a 24 dp icon and 20 sp text. Otherwise it
        // is 48 dp, 20 dp and 18 sp.
        Text(text = "Logout", color = Color.White, fontSize = (if (isTV) 20 else 18).sp)
    }
}
