/*
 * Shows the survey's submit button as a lazy-list item. When pressed, it checks the form and, if
 * the form is complete, starts the submission in a coroutine. The class holds the form's shared
 * MutableState objects and reads them at click time, so each press sees the current values.
 * submitSurvey gets the loading, success and error states to update.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SurveySubmitButtonItem(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val isTV: Boolean,
    private val selectedContentType: androidx.compose.runtime.MutableState<String?>,
    private val contentTitle: androidx.compose.runtime.MutableState<String>,
    private val selectedLanguage: androidx.compose.runtime.MutableState<String?>,
    private val selectedGenre: androidx.compose.runtime.MutableState<String?>,
    private val additionalNotes: androidx.compose.runtime.MutableState<String>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val showSuccess: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        val onSubmit: () -> Unit = {
            if (selectedContentType.value == null || contentTitle.value.isBlank()) {
                errorMessage.value = "Veuillez sélectionner le type de contenu et saisir le titre"
            } else {
                coroutineScope.launch {
                    // The form values are read when the coroutine runs.
                    submitSurvey(
                        context = context,
                        contentType = selectedContentType.value!!,
                        contentTitle = contentTitle.value,
                        language = selectedLanguage.value,
                        genre = selectedGenre.value,
                        notes = additionalNotes.value,
                        isLoading = isLoading,
                        showSuccess = showSuccess,
                        errorMessage = errorMessage
                    )
                }
            }
        }

        // The card and the inner Button share onSubmit, so a focused TV click and a touch go down
        // the same path.
        AdaptiveFocusableCard(
            onClick = onSubmit,
            isTV = isTV
        ) {
            // The transparent container lets the gradient show; while loading, the disabled grey
            // container is drawn over it. The height is 64dp on TV and 56dp otherwise.
            Button(
                onClick = { onSubmit() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTV) 64.dp else 56.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color(0xFF00D9FF), Color(0xFF00FFC5))
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ),
                enabled = !isLoading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    disabledContainerColor = Color(0xFF37474F)
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // Gets the loading state itself, so it can change its look while a submission
                // runs.
                SendButtonContent(isTV, isLoading)
            }
        }
    }
}
