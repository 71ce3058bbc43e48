/*
 * Holds the Compose-observable state of a category browsing screen and fills it from ApiService
 * and SharedPreferences. initialize picks one of three loading paths in fetchParentCategories:
 * watch-provider mode (synthetic Movies/Series rows over genre lists), special service or kids
 * (synthetic rows -100, -101 and -102 carrying remote_ids), or a plain content type (server parent
 * categories plus a "Last Viewed" row). Picking a parent runs fetchSubcategories to fill
 * subcategoriesMap. onSubcategorySelected backs up the parent list, swaps currentCategories to the
 * cached subcategories and loads items through fetchItems, and handleBackPress undoes these levels
 * in a fixed priority. Focus changes reach the UI as FocusAction values held until
 * clearFocusAction, and the filters rebuild the shown maps from the unfiltered ones.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * apiService serves most requests, and context is used for SharedPreferences and to build a second
 * ApiService inside fetchParentCategories.
 */
class CategoriesViewModel(
    internal val apiService: ApiService,
    private val context: Context
) : ViewModel() {

    // Content type ids
    val moviesIds = mutableStateOf<List<Int>>(emptyList())
    /**
     * With moviesIds, these are the bouquet ids sent with category and item requests, read through
     * typeToIds or picked by synthetic parent id; initFromPrefs sets them.
     */
    val seriesIds = mutableStateOf<List<Int>>(emptyList())
    val channelsIds = mutableStateOf<List<Int>>(emptyList())

    // UI state
    val isLoading = mutableStateOf(true)
    val progress = mutableFloatStateOf(0f)
    val isFetchingItems = mutableStateOf(false)
    /**
     * Ids of categories whose item request is in flight: fetchItems ignores an id already in the
     * set, and loadItems removes it in a finally block so that a failed request does not block a
     * retry.
     */
    val loadingCategories = mutableStateOf<Set<Int>>(emptySet())
    /**
     * Written by the fetch paths on failure and cleared only by the subcategory branch of
     * handleBackPress.
     */
    val errorMessage = mutableStateOf<String?>(null)

    // navigation state
    val isSubcategoryLevel = mutableStateOf(false)
    /**
     * The parent list and selected index that onSubcategorySelected saves before it replaces
     * currentCategories; handleBackPress restores them.
     */
    private var _parentCategoriesBackup: List<Map<String, Any?>> = emptyList()
    private var _parentSelectedIndexBackup: Int = 0
    val selectedParentId = mutableStateOf<Int?>(null)
    val selectedSubcategoryId = mutableStateOf<Int?>(null)
    val selectedParentIndex = mutableStateOf<Int?>(null)
    /**
     * The default is "movies", which is also the first tab that provider mode selects.
     */
    val selectedContentType = mutableStateOf<String>("movies")

    // grid / layout
    val currentGridSize = mutableStateOf(GridSize.SMALL)
    val isDrawerVisible = mutableStateOf(false)
    val useCarouselLayout = mutableStateOf(false)
    /**
     * Starts at 1: decrementCarouselStep never goes below 1, and handleBackPress lowers it only
     * while it is above 1.
     */
    val carouselStep = mutableStateOf(1)
    /**
     * Set only through setselectedParentCategoryForCarousel.
     */
    val selectedParentCategoryForCarousel = mutableStateOf<Map<String, Any?>?>(null)
    /**
     * The real content type ("movies", "series" or "channels") chosen under kids or a special
     * service; it is null for plain types, and loadItems prefers it over the type it is given.
     */
    val specialSelectedType = mutableStateOf<String?>(null)

    // categories and items stores
    val currentCategories = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    /**
     * Keyed by parent id; besides server subcategories it holds the item lists of -1 (Last Added)
     * and -999 (Last Viewed).
     */
    val subcategoriesMap = mutableStateMapOf<Int, List<Map<String, Any?>>>()
    /**
     * Items shown per category id; filterItems overwrites an entry with the filtered and sorted
     * copy of originalItemsMap.
     */
    val itemsMap = mutableStateMapOf<Int, List<Map<String, Any?>>>()
    /**
     * Unfiltered source that filterItems reads, so a filter can later be widened again.
     */
    val originalItemsMap = mutableStateMapOf<Int, List<Map<String, Any?>>>()

    // filters
    val isFilterDropdownVisible = mutableStateOf(false)
    val selectedGenreFilter = mutableStateOf("All")
    val selectedRatingFilter = mutableStateOf("None")
    val selectedLanguageFilter = mutableStateOf("All")
    val availableLanguages = mutableStateOf<List<String>>(emptyList())

    //Genre Selection
    val selectedGenre = mutableStateOf("All")
    val currentGenres = mutableStateOf<List<String>>(emptyList())
    /**
     * Items shown per genre key, such as "movies_Action", or the bare genre name for the one
     * provider that fetchItemsByGenre treats apart.
     */
    val itemsByGenre = mutableStateOf<Map<String, List<Map<String, Any?>>>>(emptyMap())
    /**
     * Unfiltered copy of itemsByGenre that applyLanguageFilter rebuilds from.
     */
    val originalItemsByGenre = mutableStateMapOf<String, List<Map<String, Any?>>>()
    val ProviderName = mutableStateOf("")
    /**
     * True whenever initialize received a watch provider; it switches fetchParentCategories and
     * handleBackPress to genre navigation.
     */
    val isProviderMode = mutableStateOf(false)

    /**
     * Genre names per content type returned by getGenresByProvider; onGenreSelected reorders them
     * for display.
     */
    val movieGenres = mutableStateOf<List<String>>(emptyList())
    val seriesGenres = mutableStateOf<List<String>>(emptyList())
    val specialServices = mutableStateOf<List<Map<String, Any?>>>(emptyList())


    //Spacetoon Requirements
    var featuredSpacetoon = mutableStateOf<List<Map<String, Any?>>>(emptyList())

    val isFetchingSpacetoon = mutableStateOf(false)


    //Back press requirements
    val isGenreLevel = mutableStateOf<Boolean>(false)





    /**
     * Write access stays private; the UI reads focusAction, and every change goes through
     * triggerFocusAction or clearFocusAction.
     */
    private val _focusAction = mutableStateOf<FocusAction?>(null)
    val focusAction: State<FocusAction?> = _focusAction

    fun setSelectedGenre(genre: String) {
        selectedGenre.value = genre
    }

    fun setSelectedContentType(type: String) {
        selectedContentType.value = type
    }

    fun setIsGenreLevel(GenreLevel: Boolean){
        isGenreLevel.value = GenreLevel
    }

    fun setCurrentGenres(genres: List<String>) {
        currentGenres.value = genres
    }

    fun setItemsByGenre(items: Map<String, List<Map<String, Any?>>>) {
        itemsByGenre.value = items
    }

    fun setSelectedParentId(id: Int?) {
        selectedParentId.value = id
    }

    fun setCarouselStep(step: Int) {
        carouselStep.value = step
    }

    fun setSelectedSubcategoryId(id: Int?) {
        selectedSubcategoryId.value = id
    }
    fun setselectedParentCategoryForCarousel(items: Map<String, Any?>?) {
        selectedParentCategoryForCarousel.value = items
    }

    fun resetGenreSelection(){
        selectedGenre.value = "All"
        isGenreLevel.value = false
    }
    /**
     * No upper bound is applied here.
     */
    fun incrementCarouselStep() {
        carouselStep.value++
    }

    fun decrementCarouselStep() {
        // Clamped so that the step never drops below 1: a step of 1 stays at 1, and a step of 3
        // becomes 2.
        carouselStep.value = maxOf(1, carouselStep.value - 1)
    }

    fun setDrawerVisibility(visible: Boolean) {
        isDrawerVisible.value = visible
    }

    fun setGridSize(size: GridSize) {
        currentGridSize.value = size
    }

    /**
     * Only the genre is passed in; filterItems falls back to selectedRatingFilter for the other
     * argument, so both filters still apply together.
     */
    fun setGenreFilter(genre: String) {
        selectedGenreFilter.value = genre
        filterItems(genre, null)
    }

    /**
     * Same as setGenreFilter with the roles swapped: the stored genre filter still applies.
     */
    fun setRatingFilter(rating: String) {
        selectedRatingFilter.value = rating
        filterItems(null, rating)
    }

    fun setLanguageFilter(language: String) {
        selectedLanguageFilter.value = language
        applyLanguageFilter(language)
    }

    /**
     * Rebuilds itemsByGenre from the unfiltered copy, keeping items whose "language" equals the
     * choice and dropping genres left empty; for example, with genres Action holding languages
     * [en, fr] and Drama holding [fr], the choice "en" leaves only Action with one item.
     */
    private fun applyLanguageFilter(language: String) {
        itemsByGenre.value = if (language == "All") {
            originalItemsByGenre.toMap()
        } else {
            originalItemsByGenre.mapValues { (_, items) ->
                items.filter {
                    (it["language"] as? String) == language
                }
            }.filterValues { it.isNotEmpty() }
        }
    }

    fun setFilterVisibility(visible: Boolean) {
        isFilterDropdownVisible.value = visible
    }

    fun seTProviderMode(mode: Boolean) {
        isProviderMode.value = mode
    }

    fun SetProviderName(name: String){
        ProviderName.value = name
    }

    fun triggerFocusAction(action: FocusAction) {
        _focusAction.value = action
    }

    fun clearFocusAction() {
        _focusAction.value = null
    }

    fun setSelectedParentIndex(index: Int?) {
        selectedParentIndex.value = index
    }

    /**
     * Rebuilt on each read from the current state values; an unknown type yields null, which
     * callers turn into an empty list or into the "no bouquet IDs" error.
     */
    val typeToIds: Map<String, List<Int>>
        get() = mapOf(
            "movies" to moviesIds.value,
            "series" to seriesIds.value,
            "channels" to channelsIds.value
        )

    /**
     * Provider mode must be set before fetchParentCategories runs, because that function branches
     * on isProviderMode rather than on its watchProvider argument.
     */
    fun initialize(type: String, specialService: Map<String, Any?>?, watchProvider: String?) {
        seTProviderMode(watchProvider != null)
        watchProvider?.let {
            SetProviderName(it)
            // For this one provider the featured list is loaded next to the categories.
            if (it == "Spacetoon") {
                viewModelScope.launch {
                    fetchSpacetoonFeatured()
                }
            }
        }

        Log.d("viewmodel parent", "called init")
        // Categories are fetched only while the list is empty, so repeated calls keep what is
        // already loaded, including a subcategory list that is on screen.
        if (currentCategories.value.isEmpty()) {
            viewModelScope.launch {
                fetchParentCategories(type, specialService, watchProvider)
            }
        }
    }

    /**
     * The flag goes up before the coroutine starts and is reset in finally, so it clears on
     * success and on failure alike; a failure writes errorMessage and keeps the old list.
     */
    fun fetchSpacetoonFeatured() {
        isFetchingSpacetoon.value = true
        viewModelScope.launch {
            try {
                val fetchedItems = apiService.getSpacetoonFeatured().toList()
                featuredSpacetoon.value = fetchedItems
            } catch (e: Exception) {
                errorMessage.value = "Error fetching items: $e"
            } finally {
                isFetchingSpacetoon.value = false
            }
        }
    }



    /**
     * Applies only while all three lists are empty, so later calls cannot overwrite ids already
     * set; if all three given lists are empty, a later call can still fill them.
     */
    fun initFromPrefs(movies: List<Int>, series: List<Int>, channels: List<Int>) {
        if (moviesIds.value.isEmpty() && seriesIds.value.isEmpty() && channelsIds.value.isEmpty()) {
            moviesIds.value = movies
            seriesIds.value = series
            channelsIds.value = channels
        }
    }


    // Fetches the parent categories for a content type, a special service or a watch provider
    suspend fun fetchParentCategories(type: String,specialService: Map<String, Any?>? = null,  watchProvider: String? = null) {

        // Collects the parent rows built by whichever branch runs; it is published to
        // currentCategories only after the Last Added pass below.
        val filteredCategories = mutableListOf<Map<String, Any?>>()

        try {

            // Requests in this function go through a new ApiService built from context, not
            // through the injected apiService.
            val service = ApiService(context)
            if (isProviderMode.value) {
                // When called from initialize, provider mode implies a non-null watchProvider,
                // because the mode is set from watchProvider != null.
                val result = service.getGenresByProvider(watchProvider!!)
                // On an unsuccessful result the categories stay empty and the function returns;
                // finally sets isLoading to false again anyway.
                if (result["success"] == true) {
                    val genres = result["genres"] as Map<*, *>
                    movieGenres.value = (genres["movies"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    seriesGenres.value = (genres["series"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                } else {
                    isLoading.value = false
                    return
                }
                // Use first layout categories
                val topCategories = listOf(
                    mapOf("id" to -100, "name" to "Movies", "type" to "movies"),
                    mapOf("id" to -101, "name" to "Series", "type" to "series")
                )
                // Provider mode shows two fixed rows with ids -100 and -101; they carry a "type"
                // key instead of remote_ids, and tab 0 (movies) starts selected.
                currentCategories.value = topCategories

                selectedParentIndex.value = 0
                selectedContentType.value = "movies"
                triggerFocusAction(FocusAction.ResetFocusNodes(currentCategories.value.size))

                // Other providers load the items of every movie genre at once; the provider
                // compared here loads one genre at a time through onGenreSelected and
                // fetchItemsByGenre.
                if (watchProvider != "Spacetoon") {
                    fetchAllGenresItemsForType("movies", watchProvider)
                }
                // Returning here skips the Last Added pass and the automatic first-category fetch
                // below; finally still clears isLoading.
                return

            } else {
                // Each of the Movies, Series and Channels entries that is a non-empty JSONArray
                // becomes one synthetic row (-100, -101, -102) whose remote_ids are the item ids
                // ordered by extractIdsInOrder; a missing, non-array or empty entry adds no row.
                if (type == "special_service" && specialService != null) {

                    Log.d("special service", "entered")

                    (specialService["Movies"] as? JSONArray)?.let { moviesJson ->
                        Log.d("special service", "found Movies JSON")
                        val moviesList = moviesJson.toMapList()
                        if (moviesList.isNotEmpty()) {
                            val orderedIds = extractIdsInOrder(moviesList)
                            filteredCategories.add(mapOf("id" to -100, "name" to "Movies", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("special service", "no Movies found")

                    (specialService["Series"] as? JSONArray)?.let { seriesJson ->
                        Log.d("special service", "found Series JSON")
                        val seriesList = seriesJson.toMapList()
                        if (seriesList.isNotEmpty()) {
                            val orderedIds = extractIdsInOrder(seriesList)
                            filteredCategories.add(mapOf("id" to -101, "name" to "Series", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("special service", "no Series found")

                    (specialService["Channels"] as? JSONArray)?.let { channelsJson ->
                        Log.d("special service", "found Channels JSON")
                        val channelsList = channelsJson.toMapList()
                        if (channelsList.isNotEmpty()) {
                            val orderedIds = extractIdsInOrder(channelsList)
                            filteredCategories.add(mapOf("id" to -102, "name" to "Channels", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("special service", "no Channels found")

                    println("filtered categories: $filteredCategories")


                } else if (type == "kids") {
                    // The kids service holds the channels, series and movies categories
                    val kidsService = service.getKidsSpecialService(true)[0]

                    println(kidsService)
                    println(kidsService["channels_categories"])

                    (kidsService["channels_categories"] as? JSONArray)?.let {channelsJson ->
                        Log.d("kids categ", "found channels JSON")
                        val channelsList = channelsJson.toMapList()
                        if (!channelsList.isNullOrEmpty()) {
                            val orderedIds = extractIdsInOrder(channelsList)
                            filteredCategories.add(mapOf("id" to -102, "name" to "LIVE", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("kids categ", "no channels categories found")

                    (kidsService["series_categories"] as? JSONArray)?.let {seriesJson ->
                        Log.d("kids categ", "found series JSON")
                        val seriesList = seriesJson.toMapList()
                        if (!seriesList.isNullOrEmpty()) {
                            val orderedIds = extractIdsInOrder(seriesList)
                            filteredCategories.add(mapOf("id" to -101, "name" to "Series", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("kids categ", "no series categories found")

                    (kidsService["movies_categories"] as? JSONArray)?.let {moviesJson ->
                        Log.d("kids categ", "found movies JSON")
                        val moviesList = moviesJson.toMapList()
                        if (!moviesList.isNullOrEmpty()) {
                            val orderedIds = extractIdsInOrder(moviesList)
                            filteredCategories.add(mapOf("id" to -100, "name" to "Movies", "remote_ids" to orderedIds))
                        }
                    } ?: Log.d("kids categ", "no movies categories found")

                } else {
                    // Plain types send their own bouquet ids; a type with none sends an empty
                    // list.
                    val bouquetIds = typeToIds[type] ?: emptyList()
                    val parentCategories =
                        service.getParentCategories(type, ids = bouquetIds)
                    filteredCategories.addAll(parentCategories)

                    println("initial map: $parentCategories")


                    // --- Apply custom order from SharedPreferences if exists ---
                    val sharedPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val customOrderJson = sharedPrefs.getString("custom_category_order", null)

                    println("custom order json: $customOrderJson")

                    customOrderJson?.let { jsonStr ->
                        try {
                            val customOrder = JSONObject(jsonStr)
                            if (customOrder.has(type)) {
                                val typeOrder = customOrder.getJSONObject(type)
                                // Categories named in the saved order sort by their position and
                                // the rest get 9999, keeping their server order because sortBy is
                                // stable; for example, order {"12":0,"7":1} over ids [3, 7, 12]
                                // gives [12, 7, 3].
                                filteredCategories.sortBy { category ->
                                    typeOrder.optInt(category["id"].toString(), 9999)
                                }
                            }
                        } catch (e: Exception) {
                            println("Error parsing custom order: $e")
                        }
                    }

                    val pinkPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    // With "hide_mature_content" false, its default, category 134 is removed from
                    // channels and category 156 from movies; with true, both stay.
                    val shouldShowPink = pinkPrefs.getBoolean("hide_mature_content", false)

                    if (!shouldShowPink && type == "channels") {
                        filteredCategories.removeAll { category ->
                            category["id"] == 134
                        }
                    }
                    if (!shouldShowPink && type == "movies") {
                        filteredCategories.removeAll { category ->
                            category["id"] == 156
                        }
                    }

                    // Added after sorting and filtering, so "Last Viewed" (-999) is always the
                    // first row for movies and series and is never added for channels.
                    if (type != "channels") {
                        filteredCategories.add(0, mapOf("id" to -999, "name" to "Last Viewed", "remote_ids" to ""))
                    }
                }
            }

            Log.d("Debug last added","filteredCategories BEFORE: $filteredCategories")

            // Map the items of the Last Added category (id -1)
            filteredCategories.forEach { category ->
                if (category["id"] == -1) {
                    // The items of the Last Added row (id -1) may arrive as a List, a JSONArray or
                    // a JSON string; all three are turned into maps, and a string that fails to
                    // parse or any other value gives an empty list.
                    val itemsValue = category["items"]
                    val items = when (itemsValue){
                        is List<*> -> itemsValue.filterIsInstance<Map<String, Any?>>()
                        is JSONArray -> itemsValue.toMapList()
                        is String -> try {
                            JSONArray(itemsValue).toMapList()
                        } catch (e: Exception) {
                            Log.e("Debug", "JSON parse error", e)
                            emptyList()
                        }
                        else -> emptyList()
                    }
                    // Only a non-empty list is stored, under -1 in both maps; fetchSubcategories
                    // then finds -1 cached and returns early.
                    if (items.isNotEmpty()) {
                        subcategoriesMap[-1] = items
                        itemsMap[-1] = items
                    }
                }
            }


            currentCategories.value = filteredCategories


            // Ensure first category is selected
            if (currentCategories.value.isNotEmpty()) {
                // The first row becomes the selection and the focus nodes are reset to the new row
                // count before its subcategories are fetched.
                selectedParentIndex.value = 0
                 currentCategories.value.firstOrNull()?.let { category ->
                    selectedParentId.value = category["id"] as? Int
                }
                triggerFocusAction(FocusAction.ResetFocusNodes(currentCategories.value.size))
                if (!isSubcategoryLevel.value && currentCategories.value.isNotEmpty()) {
                    val firstCategory = currentCategories.value[0]
                    // A first row whose id is not an Int throws here; the outer catch turns that
                    // into errorMessage.
                    val id = firstCategory["id"] as Int
                    val remoteIds = firstCategory["remote_ids"]
                    // Only an "items" value that casts to a List is passed on; fetchSubcategories
                    // uses it only for id -1.
                    val items = if (firstCategory.containsKey("items")) {
                        firstCategory["items"] as? List<Map<String, Any?>>
                    } else {
                        null
                    }

                    fetchSubcategories(id, remoteIds, items, type)
                }
            }

        } catch (e: Exception) {
            println("Error fetching parent categories: $e")
            // Any failure in the branches above ends here, leaving currentCategories unchanged.
            errorMessage.value = e.message
        } finally {
            // Runs on every path, including the early returns in provider mode.
            isLoading.value = false
        }

    }

    fun onSubcategorySelected(parentId: Int, subcategoryName: String, type: String) {
        var newType = type
        Log.d("Debug special type", "parentId: $parentId")
        // The backup is taken before checking the cache, so it is overwritten even when the
        // parent's subcategories are not loaded and nothing else changes.
        _parentCategoriesBackup = currentCategories.value
        _parentSelectedIndexBackup = selectedParentIndex.value ?: 0

        // Synthetic parent ids map to a real type, for example -101 gives "series"; under a plain
        // type specialSelectedType is reset to null.
        if (type == "special_service" || type == "kids") {
            when(parentId) {
                -100 -> newType = "movies"
                -101 -> newType = "series"
                -102 -> newType = "channels"
            }
        }
        Log.d("Debug special type", "type: $type")
        specialSelectedType.value = if (type == "special_service" || type == "kids") newType else null
        Log.d("Debug special type", "specialSelectedType: $specialSelectedType")

        // Get the cached subcategories
        if (subcategoriesMap.containsKey(parentId)) {
            val cachedSubcategories = subcategoriesMap[parentId] ?: emptyList()
            if (cachedSubcategories.isEmpty()) return

            // Find the selected category data based on the name
            val selectedCategory = cachedSubcategories.find { it["name"] == subcategoryName }
                ?: cachedSubcategories.first() // fallback

            val selectedIndex =
                cachedSubcategories.indexOfFirst { it["id"] == selectedCategory["id"] }
                    .takeIf { it >= 0 } ?: 0

            // Trigger focus reset and request immediately
            triggerFocusAction(FocusAction.ResetFocusNodes(cachedSubcategories.size))

            // The swap happens in one coroutine, so currentCategories, the selection and the
            // scroll request change together; for example, index 3 asks for a scroll of 360 (3 ×
            // 120).
            viewModelScope.launch {
                isSubcategoryLevel.value = true
                // Keeping the parent id lets the back handling know which parent the subcategories
                // belong to.
                selectedParentId.value = parentId // so BackHandler knows where to go back to
                currentCategories.value = cachedSubcategories
                // A subcategory id that is not an Int throws inside this coroutine.
                selectedSubcategoryId.value = selectedCategory["id"] as Int
                selectedParentIndex.value = selectedIndex

                triggerFocusAction(
                    FocusAction.RequestFocusWithScroll(
                        index = selectedIndex,
                        scrollItem = selectedIndex * 120,
                        useCarousel = false
                    )
                )

                // Fetch items of the selected subcategory
                fetchItems(
                    selectedCategory["id"] as Int,
                    selectedCategory["name"] as String,
                    parentId,
                    type
                )
            }
        } else {
            println("Subcategories for $parentId not found in subcategoriesMap.")
        }
    }

    fun fetchSubcategories(
        parentId: Int,
        remoteIdsRaw: Any?,
        items: Any? = null,
        type: String
    ) {
        // Any cached entry, even an empty one stored after an error, stops a refetch, so a failed
        // parent stays empty until the map is cleared.
        if (subcategoriesMap.containsKey(parentId)) {
            println("Subcategories already fetched for parentId $parentId.")
            return
        }

        val remoteIds = flattenRemoteIds(remoteIdsRaw)

        // Synthetic ids become real types: under kids, -102 gives "channels"; other ids keep the
        // given type.
        val correctedType = if (type == "special_service" || type == "kids") {
            when(parentId){
                -100 -> "movies"
                -101 -> "series"
                -102 -> "channels"
                else -> type
            }
        } else {
            type
        }

        // Determine source of IDs properly (movies, series, or channels)
        val bouquetIds: List<Int>? = if (type == "special_service" || type == "kids") {
            when (parentId) {
                -100 -> moviesIds.value
                -101 -> seriesIds.value
                -102 -> channelsIds.value
                else -> null
            }
        } else {
            typeToIds[type]
        }

        when {
            // Last Added uses the items passed in and keeps only the elements that cast to maps.
            parentId == -1 -> {
                val itemsList = (items as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
                subcategoriesMap[parentId] = itemsList
            }

            parentId != -999 -> {
                // An empty entry is cached so that later calls for this parent return early
                // instead of repeating the error.
                if (bouquetIds == null || bouquetIds.isEmpty()) {
                    println("No bouquet IDs provided for type: $type")
                    subcategoriesMap[parentId] = emptyList()
                    errorMessage.value = "No bouquet IDs provided."
                    return
                }
                // customOrder asks the server to keep the given remoteIds order for kids and
                // special services.
                val isSpecialService = type == "special_service" || type == "kids"
                viewModelScope.launch {
                    loadSubcategories(isSpecialService, bouquetIds, correctedType, remoteIds, parentId)
                }
            }

            else -> {
                // Special case: Handle last viewed items for non-channel types
                if (type != "channels") {
                    // Last Viewed is read again on each call, because nothing is cached under -999
                    // until the fetch completes.
                    fetchLastViewedItems(type)
                }
            }
        }
    }



    /**
     * Accepts nested lists, JSONArrays, numbers and JSON-looking strings; for example,
     * "[1,[2,\"3\"]]" gives ["1","2","3"], and ["4", 4, " 5 "] gives ["4","5"].
     */
    fun flattenRemoteIds(remoteIdsRaw: Any?): List<String> {
        val flat = mutableListOf<String>()
        fun recursiveFlatten(element: Any?) {
            when (element) {
                null -> return
                is String -> {
                    try {
                        val trimmed = element.trim()
                        // Only text wrapped in brackets is parsed as JSON; text that looks
                        // bracketed but fails to parse is kept as one trimmed entry by the catch
                        // below.
                        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                            val jsonArray = JSONArray(element)
                            recursiveFlatten(jsonArray)
                        } else flat.add(element.trim())
                    } catch (_: JSONException) {
                        flat.add(element.trim())
                    }
                }
                is List<*> -> element.forEach { recursiveFlatten(it) }
                is JSONArray -> for (i in 0 until element.length()) recursiveFlatten(element.get(i))
                is Number -> flat.add(element.toString())
                else -> flat.add(element.toString().trim())
            }
        }
        recursiveFlatten(remoteIdsRaw)
        // distinct keeps the first occurrence of each value, so the incoming order is preserved.
        return flat.distinct()
    }

    // Fills subcategoriesMap[parentId] with {"id", "name"} of the subcategories the server names for
    // remoteIds; special services keep the order of remoteIds.
    private suspend fun loadSubcategories(isSpecialService: Boolean, bouquetIds: List<Int>, type: String, remoteIds: List<String>, parentId: Int) {
        try {
            val names = apiService.getCategories(bouquetIds, type, remoteIds, customOrder = isSpecialService)
            // Each result entry is destructured into id and name, and the id is converted with
            // toInt; on failure errorMessage is set and the parent stays uncached, so a later call
            // tries again.
            subcategoriesMap[parentId] = names.map { (id, name) -> mapOf("id" to id.toInt(), "name" to name) }
        } catch (e: Exception) {
            errorMessage.value = "Error fetching subcategories: $e"
        }
    }

    // Under kids and special services the items are of the type chosen in onSubcategorySelected.
    private suspend fun loadItems(categoryId: Int, categoryName: String, parentId: Int?, type: String) {
        // fetchItemsForNavigation catches its own request errors, so the finally block mostly
        // resets the flag and frees the category id for fetchItems.
        isFetchingItems.value = true
        try {
            fetchItemsForNavigation(categoryId, specialSelectedType.value ?: type)
        } finally {
            isFetchingItems.value = false
            loadingCategories.value = loadingCategories.value - categoryId
        }
    }

    fun fetchItems(categoryId: Int, categoryName: String, parentId: Int?, type: String) {
        // A second request for a category already loading is dropped, and the id is added before
        // the coroutine starts so that a quick repeat call sees it.
        if (loadingCategories.value.contains(categoryId)) return
        loadingCategories.value = loadingCategories.value.toMutableSet().apply { add(categoryId) }
        viewModelScope.launch {
            loadItems(categoryId, categoryName, parentId, type)
        }
    }


    suspend fun fetchItemsForNavigation(
        categoryId: Int,
        type: String
    ): List<Map<String, Any?>> {
        // Check cache first
        if (itemsMap.containsKey(categoryId) && !itemsMap[categoryId].isNullOrEmpty()) {
            return itemsMap[categoryId] ?: emptyList()
        }

        // The request runs on the IO dispatcher, and its result is handed to
        // showItemsForNavigation on Main; on failure the error is logged and an empty list is
        // returned with nothing handed on.
        return withContext(Dispatchers.IO) {
            try {
                // Fetch from API
                val bouquetIds = typeToIds[type] ?: emptyList()
                val fetchedItems = apiService.getItemsByCategory(type, categoryId, bouquetIds)

                // Cache
                withContext(Dispatchers.Main) { showItemsForNavigation(categoryId, fetchedItems) }

                fetchedItems
            } catch (e: Exception) {
                Log.e("fetchItemsForNavigation", "Error fetching items for category $categoryId: $e")
                emptyList()
            }
        }
    }


    fun onGenreSelected(genre: String, contentType: String, watchProvider: String?) {
        // Entering the genre level moves the chosen genre first, for example [Action, Comedy,
        // Drama] with Comedy chosen gives [Comedy, Action, Drama], then resizes the focus nodes
        // and selects index 0.
        isGenreLevel.value = true
        selectedContentType.value = contentType
        selectedGenre.value = genre

        // Any content type other than "movies" uses the series genres.
        val allGenres = if (contentType == "movies") movieGenres.value else seriesGenres.value
        val reorderedGenres = listOf(genre) + allGenres.filter { it != genre }
        currentGenres.value = reorderedGenres

        triggerFocusAction(FocusAction.ResetFocusNodes(currentGenres.value.size))
        selectedParentIndex.value = 0

        // Other providers reload every genre of the content type; the one provider compared here
        // loads only the chosen genre.
        if (watchProvider != "Spacetoon") {
            fetchAllGenresItemsForType(contentType, watchProvider!!)
        } else {
            fetchItemsByGenre(genre, contentType, watchProvider)
        }
    }



    fun fetchItemsByGenre(genre: String, contentType: String, watchProvider: String?) {
        // Without a provider it returns before raising isFetchingItems.
        if (watchProvider == null) return
        isFetchingItems.value = true
        viewModelScope.launch {
            try {
                val bouquetIds = typeToIds[contentType] ?: emptyList()
                val items = apiService.getItemsByGenreAndProvider(
                    watchProvider, genre, contentType, bouquetIds
                )

                // Genre keys carry the content type, as in "movies_Action", except for the one
                // provider compared here, which uses the bare genre.
                val key = if (watchProvider != "Spacetoon") {
                    "${contentType}_$genre"
                } else {
                    genre
                }
                // A new map is assigned instead of changing the old one, because only a new value
                // of the state object tells Compose to recompose.
                itemsByGenre.value = itemsByGenre.value.toMutableMap().apply { put(key, items) }
                originalItemsByGenre[key] = items.toList()
            } catch (e: Exception) {
                errorMessage.value = "Error fetching items: $e"
            } finally {
                isFetchingItems.value = false
            }
        }
    }

    /**
     * Requests run one genre after another; an exception stops the remaining genres but keeps
     * those already stored.
     */
    fun fetchAllGenresItems(watchProvider: String) {
        viewModelScope.launch {
            try {
                // Fetch for movies
                for (genre in movieGenres.value) {
                    val items = apiService.getItemsByGenreAndProvider(
                        watchProvider, genre, "movies", moviesIds.value
                    )
                    val key = "movies_$genre"
                    itemsByGenre.value = itemsByGenre.value.toMutableMap().apply { put(key, items) }
                    originalItemsByGenre[key] = items.toList()
                }

                // Fetch for series
                for (genre in seriesGenres.value) {
                    val items = apiService.getItemsByGenreAndProvider(
                        watchProvider, genre, "series", seriesIds.value
                    )
                    val key = "series_$genre"
                    itemsByGenre.value = itemsByGenre.value.toMutableMap().apply { put(key, items) }
                    originalItemsByGenre[key] = items.toList()
                }
            } catch (e: Exception) {
                errorMessage.value = "Error fetching all genres items: $e"
            }
        }
    }

    fun fetchAllGenresItemsForType(contentType: String, watchProvider: String) {
        viewModelScope.launch {
            loadGenresItemsForType(contentType, watchProvider)
        }
    }




    /**
     * Only the first matching case runs, in this priority: drawer, provider genre level,
     * subcategory level, carousel step, then leaving the screen.
     */
    fun handleBackPress(navController: NavController) {
        when {
            // 1. Prioritize backing out of the filter drawer
            isDrawerVisible.value -> {
                isDrawerVisible.value = false
            }

            // 2. Genre level of a watch provider ("Series" or "Movies" view)
            (isProviderMode.value && isGenreLevel.value) && (ProviderName.value != "Spacetoon") -> {
                // If in the final genre list view, go back to the top-level view (Movies, Series, etc.)

                    isGenreLevel.value = false
                    // Leaving the genre level drops every genre item list, both shown and
                    // unfiltered, so they are loaded again through onGenreSelected.
                    currentGenres.value = emptyList()
                    itemsByGenre.value = emptyMap()
                    originalItemsByGenre.clear()
                    selectedParentIndex.value = 0
            }

            // 3. Subcategory navigation
            isSubcategoryLevel.value -> {



                // The restore runs in a coroutine, so these state changes happen together after
                // the back press returns.
                viewModelScope.launch {

                    if (_parentCategoriesBackup.isNotEmpty()) {
                        currentCategories.value = _parentCategoriesBackup
                    }
                    isSubcategoryLevel.value = false
                    // The whole item cache is cleared, so every category's items, including the -1
                    // and -999 lists, are fetched again when shown.
                    itemsMap.clear()
                    selectedParentIndex.value = _parentSelectedIndexBackup

                    triggerFocusAction(FocusAction.ResetFocusNodes(currentCategories.value.size))

                    // Keeps the restored index inside the list; for example, a backup index of 5
                    // over 3 rows becomes 2.
                    val safeIndex = selectedParentIndex.value?.coerceIn(0, currentCategories.value.size - 1)

                    triggerFocusAction(
                        FocusAction.RequestFocusWithScroll(safeIndex ?: 0, safeIndex ?: 0,
                            useCarousel = false))

                    // Ensure UI reflects that items have been cleared
                    isLoading.value = false
                    errorMessage.value = null
                }
            }

            // 4. Carousel navigation
            useCarouselLayout.value && carouselStep.value > 1 -> {
                // Steps back one carousel stage; the default case is reached only once the step is
                // back at 1.
                carouselStep.value--
            }

            // 5. Default back behavior
            else -> {
                // Only when no inner level is open does back leave the screen.
                navController.popBackStack()
            }
        }
    }



    /**
     * Orders the items by "remote_order" and returns their Int ids; for example, A
     * {"remote_order":"2"}, B {"remote_order":1} and C with no order give [B, A, C]. Ties keep
     * their input order, and ids that are not Int are dropped.
     */
    fun extractIdsInOrder(items: List<Map<String, Any?>>): List<Int> {
        Log.d("ExtractIds", "Input items: ${items.map { mapOf("id" to it["id"], "order" to it["order"]) }}")

        // Items without a remote order go last
        val sortedItems = items.sortedBy { item ->
            when (val order = item["order"]) {
                is JSONObject -> order.opt("remote_order")?.let {
                    // Inside a JSONObject the order may be a String, Int, Long or Double; inside a
                    // Map only a Double is read, and anything else sorts last as Int.MAX_VALUE.
                    when (it) {
                        is String -> it.toIntOrNull() ?: Int.MAX_VALUE
                        is Int -> it
                        is Long -> it.toInt()
                        is Double -> it.toInt()
                        else -> Int.MAX_VALUE
                    }
                } ?: Int.MAX_VALUE
                is Map<*, *> -> (order["remote_order"] as? Double)?.toInt() ?: Int.MAX_VALUE
                else -> Int.MAX_VALUE
            }
        }

        Log.d("ExtractIds", "Sorted items: ${sortedItems.map { mapOf("id" to it["id"], "order" to it["order"]) }}")

        val ids = sortedItems.mapNotNull { item ->
            (item["id"] as? Int)?.also { id ->
                Log.v("ExtractIds", "Processing item with id: $id")
            }
        }

        Log.d("ExtractIds", "Output IDs: $ids")
        return ids
    }





        /**
         * Builds the Last Viewed list from progress keys saved in "AppPrefs"; channels and other
         * types load nothing, and any error is only printed.
         */
        fun fetchLastViewedItems(type: String) {
            viewModelScope.launch {
                try {

                    val sharedPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    if (type == "movies") {
                        // Movie ids come from keys such as "movies_progress_42" giving 42; a
                        // suffix that is not a number throws and ends the whole fetch in the catch
                        // below.
                        val allEntries = sharedPrefs.all
                        val movieIds = allEntries.keys
                            .filter { it.startsWith("movies_progress_") }
                            .map { it.removePrefix("movies_progress_").toInt() }

                        // With no saved movie progress nothing is requested and -999 stays empty.
                        if (movieIds.isNotEmpty()) {
                            val lastViewedMovies = (apiService.getMoviesByIds(movieIds))
                            withContext(Dispatchers.Main) {
                                showLastViewedMovies(lastViewedMovies)
                            }
                            Log.d("Debug movie progress", "Last viewed movies: $lastViewedMovies")
                        }
                    } else if (type == "series") {
                        val sharedPrefs =
                            context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        val allEntries = sharedPrefs.all

                        // Keys such as "progress_42_s2_e5" give series 42, season 2 and episode 5;
                        // "movies_progress_" keys do not start with "progress_" and are skipped.
                        val regex = Regex("progress_(\\d+)_s(\\d+)_e(\\d+)")
                        val lastWatchedMap = mutableMapOf<Int, Map<String, Any>>()

                        allEntries.keys.filter { it.startsWith("progress_") }.forEach { key ->
                            val match = regex.find(key) ?: return@forEach
                            val seriesId = match.groupValues[1].toInt()
                            val season = match.groupValues[2].toInt()
                            val episodeIndex = match.groupValues[3].toInt()
                            val progress = sharedPrefs.getInt(key, 0)
                            // The matching timestamp key, such as "timestamp_42_s2_e5", defaults
                            // to 0 when absent.
                            val timestamp =
                                sharedPrefs.getLong("timestamp_${seriesId}_s${season}_e${episodeIndex}", 0L)

                            // One entry is kept per series, the one with the newest timestamp; on
                            // equal timestamps the first key seen stays.
                            lastWatchedMap[seriesId]?.let { existing ->
                                if (timestamp > (existing["timestamp"] as Long)) {
                                    lastWatchedMap[seriesId] = mapOf(
                                        "seriesId" to seriesId,
                                        "season" to season,
                                        "episodeIndex" to episodeIndex,
                                        "progress" to progress,
                                        "timestamp" to timestamp
                                    )
                                }
                            } ?: run {
                                lastWatchedMap[seriesId] = mapOf(
                                    "seriesId" to seriesId,
                                    "season" to season,
                                    "episodeIndex" to episodeIndex,
                                    "progress" to progress,
                                    "timestamp" to timestamp
                                )
                            }
                        }

                        val seriesIds = lastWatchedMap.keys.toList()
                        val lastViewedSeries = (apiService.getSeriesByIds(seriesIds))

                        // Most recently watched first
                        val sortedSeries = lastViewedSeries.sortedByDescending { series ->
                            lastWatchedMap[series["id"] as? Int]?.get("timestamp") as? Long
                        }

                        val itemsWithWatchedData = sortedSeries.map { item ->
                            val mutableItem = item.toMutableMap()
                            val seriesId = item["id"] as? Int
                            val lastWatchedData = seriesId?.let { lastWatchedMap[it] }

                            // A series without watch data gets an empty season and episode 0.
                            mutableItem["lastWatchedSeason"] =
                                lastWatchedData?.get("season") ?: ""
                            mutableItem["lastWatchedEpisode"] =
                                lastWatchedData?.get("episodeIndex") ?: 0

                            mutableItem
                        }

                        withContext(Dispatchers.Main) {
                            showLastViewedSeries(itemsWithWatchedData)
                        }
                    }
                } catch (e: Exception) {
                    println("Error fetching last viewed items: $e")
                }
            }
        }


    // "Last Viewed" (-999) lists its items where a parent's subcategories go, as "Last Added" does.
    private fun showLastViewedMovies(items: List<Map<String, Any>>) {
        // Both maps get the same list, so the row opens directly on these items.
        subcategoriesMap[-999] = items
        itemsMap[-999] = items
    }

    /**
     * Series share the -999 slot with movies, so whichever type loads last is shown.
     */
    private fun showLastViewedSeries(items: List<MutableMap<String, Any>>) = showLastViewedMovies(items)

    fun filterItems(genreFilter: String? = null, ratingFilter: String? = null) {
        // Filters the selected subcategory, or the Last Added list (-1) when none is selected;
        // without an unfiltered list for that id nothing changes.
        val categoryId = selectedSubcategoryId.value ?: -1
        val allItems = originalItemsMap[categoryId] ?: return

        Log.d("FILTER_DEBUG", "Filtering items for category: $categoryId")
        Log.d("FILTER_DEBUG", "Current genre filter: ${genreFilter ?: selectedGenreFilter.value}")
        Log.d("FILTER_DEBUG", "Current rating filter: ${ratingFilter ?: selectedRatingFilter.value}")

        // A string genre matches any comma-separated part, ignoring case, so "Action, Drama"
        // passes the filter "drama"; a list genre needs an exact case-insensitive match.
        val filteredGenre = allItems.filter { item ->
            when (val selectedGenre = genreFilter ?: selectedGenreFilter.value) {
                "All" -> true
                null -> true
                else -> when (val itemGenres = item["genre"]) {
                    is String -> itemGenres.split(',').any { it.trim().equals(selectedGenre, ignoreCase = true) }
                    is List<*> -> itemGenres.filterIsInstance<String>().any { it.equals(selectedGenre, ignoreCase = true) }
                    else -> false
                }
            }
        }
        // Ratings are compared as numbers; a missing or unparsable rating sorts first when
        // ascending and last when descending, and any other choice sorts by name.
        val sortedItems = when (ratingFilter ?: selectedRatingFilter.value) {
            "Ascending" -> filteredGenre.sortedWith(compareBy { it["rating"]?.toString()?.toDoubleOrNull() })
            "Descending" -> filteredGenre.sortedWith(compareByDescending { it["rating"]?.toString()?.toDoubleOrNull() })
            else -> filteredGenre.sortedWith(compareBy { it["name"]?.toString() })
        }

        Log.d("FILTER_DEBUG", "Filtered items count: ${sortedItems.size}")
        // Only the shown map is replaced; originalItemsMap keeps every item for the next change of
        // filter.
        itemsMap[categoryId] = sortedItems
    }

    // Builds the sorted genre list of the given items, starting with "All"
    fun buildGenreList(items: List<Map<String, Any?>>):List<String>{
        Log.d("filter genres", "items: $items")
        // Splits comma-separated genres, trims them and drops duplicates; for example, "Drama,
        // Action" and ["Action","Comedy"] give ["All","Action","Comedy","Drama"], the sort being
        // case-sensitive.
        val allGenres = items.flatMap { item ->
            val genres = when (val genre = item["genre"]) {
                is String -> listOf(genre)
                is List<*> -> genre.filterIsInstance<String>()
                else -> null
            }
            genres?.flatMap { entry ->
                entry.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            } ?: emptyList()
        }.toCollection(LinkedHashSet())
        Log.d("filter genres", "allGenres: $allGenres")
        return listOf("All") + allGenres.sorted()
    }

    /**
     * Columns per row for each grid size; a smaller tile size means more columns.
     */
    fun getCrossAxisCount(): Int = when (currentGridSize.value) {
        GridSize.SMALL -> 5
        GridSize.MEDIUM -> 4
        GridSize.LARGE -> 3
    }


    fun filterByGenre() {
    }

    fun sortItemsByRating() {
    }

    /**
     * The same fixed list is returned whatever the loaded items are.
     */
    fun buildGenreDropdownItems(): List<String> {
        return listOf("All") + listOf("Action", "Comedy", "Drama")
    }





}
