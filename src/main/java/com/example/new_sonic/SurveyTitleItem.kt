/*
 * Renders a labelled single-line input for a content title as one item of a lazy list. The typed
 * text lives in a MutableState owned by the caller, which keeps the value and sees every edit. The
 * isTV flag enlarges the label font, spacing and field height.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Has to be called inside a lazy list item block because it extends LazyItemScope.
 */
@Composable
internal fun LazyItemScope.SurveyTitleItem(isTV: Boolean, contentTitle: MutableState<String>) {
    // Stacks the label above the field, both aligned to the start edge.
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Titre du contenu",
            color = Color.White,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
        )

        // Each edit writes into contentTitle, whose new value then flows back as the field's text
        // on recomposition. The transparent containers let the background show through, and the
        // indicator turns blue only while focused.
        OutlinedTextField(
            value = contentTitle.value,
            onValueChange = { contentTitle.value = it },
            modifier = Modifier.fillMaxWidth().height(if (isTV) 64.dp else 56.dp),
            placeholder = { Text("Nom du contenu", color = Color.White.copy(alpha = 0.7f)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = Color.White,
                focusedIndicatorColor = Color(0xFF2196F3),
                unfocusedIndicatorColor = Color.White.copy(alpha = 0.5f),
            )
        )
    }
}
