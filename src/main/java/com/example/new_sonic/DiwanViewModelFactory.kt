package com.example.new_sonic

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds the SportsViewModel of the sports screen and the match detail. */
class DiwanViewModelFactory(
    private val repository: SportsRepository,
    private val context: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SportsViewModel(repository, context.applicationContext) as T
}
