/*
 * startListening creates one SpeechRecognizer on first use, attaches the listener and starts a
 * free-form recognition that asks for partial results. The listener writes the partial text into
 * partialResult, and each session ends in onResults or onError, which clear both states before
 * calling the caller's callback. The recognizer is reused across sessions until destroy releases
 * it, and the next startListening then creates a new one.
 */
package com.example.new_sonic.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf

/**
 * Speech input over Android's SpeechRecognizer. `isListening` and `partialResult` are Compose
 * state, so the search field shows what is being heard; the final text goes to onResult.
 */
class VoiceInputHelper(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    val isListening = mutableStateOf(false)
    val partialResult = mutableStateOf("")
    private var speechRecognizer: SpeechRecognizer? = null

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            // Only the first hypothesis is kept, and a bundle without results leaves the previous
            // partial text as it was.
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { partialResult.value = it }
        }

        override fun onResults(results: Bundle?) {
            isListening.value = false
            partialResult.value = ""
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            // A missing or blank final text goes to onError rather than reaching onResult as an
            // empty search.
            if (text.isNullOrBlank()) onError("No speech recognized") else onResult(text)
        }

        override fun onError(error: Int) {
            isListening.value = false
            partialResult.value = ""
            // The raw SpeechRecognizer error code is passed along inside the message, e.g. "Speech
            // recognition error 7".
            onError("Speech recognition error $error")
        }
    }

    fun startListening() {
        val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            speechRecognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        // Cleared before the new session starts, so text from the previous one is not shown.
        partialResult.value = ""
        isListening.value = true
        recognizer.startListening(intent)
    }

    fun stopListening() {
        speechRecognizer?.stopListening()
        // isListening drops at once, without waiting for the recognizer. onResults can still
        // follow and deliver the text heard so far.
        isListening.value = false
    }

    fun destroy() {
        speechRecognizer?.destroy()
        speechRecognizer = null
        isListening.value = false
    }
}
