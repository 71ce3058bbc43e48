/*
 * Captures the string-keyed map type so Gson can parse one item.
 */
package com.example.new_sonic

import com.google.common.reflect.TypeToken

import java.util.HashMap

internal class ItemMapType : TypeToken<HashMap<String, Any>>()
