package com.renratia.scene.migrator

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** Encodes a list of names as a JSON array. */
fun encodeToJson(values: List<String>): String =
    Moshi.Builder().build()
        .adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
        .toJson(values)
