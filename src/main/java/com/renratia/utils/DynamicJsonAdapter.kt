/*
 * Converts Dynamic to and from a JSON object whose only field, "data", holds a string-keyed map.
 * The map itself is handled by a map adapter obtained from Moshi.
 */
package com.renratia.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Objects

internal class DynamicJsonAdapter(moshi: Moshi) : JsonAdapter<Dynamic>() {
  /**
   * selectName returns 0 for "data" and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
    moshi.adapter(
      Types.newParameterizedType(
        MutableMap::class.java,
        String::class.java,
        Any::class.java
      ),
      emptySet(), "data"
    )

  override fun fromJson(reader: JsonReader): Dynamic {
    var data__: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for "data" fails at once instead of being treated as absent.
        0 -> data__ = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "data_",
          "data", reader
        )
        else -> {
          // Unknown keys and their values are skipped, so extra fields do not break parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the object never had a "data" key, parsing fails here after the object has been read to
    // its end.
    return Dynamic(
      data = data__ ?: throw Util.missingProperty(
        "data_",
        "data", reader
      )
    )
  }

  override fun toJson(writer: JsonWriter, value_: Dynamic?) {
    // A null value is rejected, so nullable values need the nullSafe() wrapper.
    Objects.requireNonNull(value_, "value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("data")
    mapOfStringAnyAdapter.toJson(writer, value_!!.data)
    writer.endObject()
  }

  /**
   * 29 is the exact length of "GeneratedJsonAdapter(Dynamic)".
   */
  override fun toString(): String = buildString(29) {
    append("GeneratedJsonAdapter(").append("Dynamic").append(')')
  }
}
