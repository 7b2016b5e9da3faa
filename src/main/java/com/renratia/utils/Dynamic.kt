package com.renratia.utils

import com.squareup.moshi.JsonClass

/** Any JSON object under "data"; Moshi reads and writes it with DynamicJsonAdapter. */
@JsonClass(generateAdapter = true)
data class Dynamic(val data: Map<String, Any>)
