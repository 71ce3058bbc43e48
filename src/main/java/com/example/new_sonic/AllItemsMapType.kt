/*
 * Captures the list-of-string-keyed-maps type so Gson can parse category lists.
 */
package com.example.new_sonic

import com.google.common.reflect.TypeToken

import java.util.ArrayList
import java.util.HashMap

internal class AllItemsMapType : TypeToken<ArrayList<HashMap<String, Any>>>()
