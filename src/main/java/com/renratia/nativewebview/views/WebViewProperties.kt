/*
 * Holds a URL and a home-button flag as a Parcelable value that can be written to and rebuilt from
 * a Parcel. The nested Builder starts the flag at true.
 */
package com.renratia.nativewebview.views

import android.os.Parcel
import android.os.Parcelable

data class WebViewProperties(val url: String, val nativeHomeButton: Boolean) : Parcelable {
  /**
   * Reads fields in the same order writeToParcel writes them, string then byte. A null string
   * becomes an empty URL, and any nonzero byte means true.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString() ?: "",
    parcel.readByte() != 0.toByte()
  )

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(url)
    parcel.writeByte(if (nativeHomeButton) 1 else 0)
  }

  companion object CREATOR : Parcelable.Creator<WebViewProperties> {
    override fun createFromParcel(parcel: Parcel): WebViewProperties {
      return WebViewProperties(parcel)
    }

    override fun newArray(size: Int): Array<WebViewProperties?> {
      return arrayOfNulls(size)
    }
  }

  class Builder(private val url: String) {
    private var nativeHomeButton: Boolean = true

    /**
     * Sets the home-button flag that build() passes on; it returns this builder so calls can be
     * chained.
     */
    fun nativeCloseButton(nativeCloseButton: Boolean) = apply {
      this.nativeHomeButton = nativeCloseButton
    }

    fun build() = WebViewProperties(url, nativeHomeButton)
  }

}
