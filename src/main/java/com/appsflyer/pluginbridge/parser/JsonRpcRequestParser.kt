/*
 * Extension helpers read optional JSON values and turn an absent key or a JSON null into a Kotlin
 * null or an empty list, instead of the default values org.json would return.
 */
package com.appsflyer.pluginbridge.parser

import org.json.JSONObject

// JSONObject extension functions for convenience - using nullable returns for explicit nullability handling
fun JSONObject.optNullableString(key: String): String? {
    return if (has(key) && !isNull(key)) {
        // Non-string values come back as their string form, because optString converts them.
        optString(key, "")
    } else {
        null
    }
}

fun JSONObject.optNullableBoolean(key: String): Boolean? {
    return if (has(key) && !isNull(key)) {
        // A present value that is neither a boolean nor a "true"/"false" string gives false here,
        // not null.
        optBoolean(key, false)
    } else {
        null
    }
}

/**
 * A missing key or a non-array value gives an empty list, never null.
 */
fun JSONObject.optStringList(key: String): List<String> {
    val jsonArray = optJSONArray(key)
    if (jsonArray == null) {
        return emptyList()
    } else {
        val result = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            result.add(jsonArray.optString(i, ""))
        }
        return result
    }
}
