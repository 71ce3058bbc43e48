/*
 * For each genre of the content type ("movies", otherwise the series lists), fetches items once
 * and caches them under "<type>_<genre>" in itemsByGenre and originalItemsByGenre. Every item's
 * "language" is merged into availableLanguages as a sorted list. An exception ends the loop and
 * sets errorMessage, but genres loaded before it stay cached.
 */
package com.example.new_sonic

suspend fun CategoriesViewModel.loadGenresItemsForType(contentType: String, watchProvider: String) {
    try {
        val genres = if (contentType == "movies") movieGenres.value else seriesGenres.value
        val ids = if (contentType == "movies") moviesIds.value else seriesIds.value
        // Starts from the current languages, so the list only grows.
        val collectedLanguages = availableLanguages.value.toMutableSet()
        
        for (genre in genres) {
            val key = "${contentType}_$genre"
            if (!itemsByGenre.value.containsKey(key)) {
                val items = apiService.getItemsByGenreAndProvider(watchProvider, genre, contentType, ids)
                // Collect languages
                items.forEach { item ->
                    val lang = item["language"] as? String
                    if (!lang.isNullOrEmpty()) {
                        collectedLanguages.add(lang)
                    }
                }
                
                itemsByGenre.value = itemsByGenre.value.toMutableMap().apply { put(key, items) }
                originalItemsByGenre[key] = items.toList()
                // Update languages when we have collected them
                if (collectedLanguages.isNotEmpty()) {
                    // Published after each genre, so languages appear as genres load. Existing
                    // ["fr"] plus items "en" and "" gives ["en", "fr"].
                    availableLanguages.value = collectedLanguages.sorted()
                }
            } else {
                // Genre already loaded, still collect its languages
                itemsByGenre.value[key]?.forEach { item ->
                    val lang = item["language"] as? String
                    if (!lang.isNullOrEmpty()) {
                        collectedLanguages.add(lang)
                    }
                }
                // A cached genre is not fetched again but still adds its languages.
                if (collectedLanguages.isNotEmpty()) {
                    availableLanguages.value = collectedLanguages.sorted()
                }
            }
        }
    } catch (e: Exception) {
        errorMessage.value = "Error fetching all genres items for type: $e"
    }
}
