package com.renratia.utils

import android.content.Context
import android.content.res.Resources

/** Looks resources up by name in the app's package. */
object ResourceUtil {
    @Suppress("EnumEntryName")
    enum class DefType { string, array, raw, xml, layout, drawable, id }

    /** The shared preferences that the Unity player and the test kit use. */
    fun getSharedPreferenceName(context: Context): String = context.packageName

    fun getResourceIdentifier(context: Context, name: String, defType: DefType): Int {
        val id = context.resources.getIdentifier(name, defType.name, context.packageName)
        if (id == 0) throw Resources.NotFoundException("${defType.name}/$name")
        return id
    }

    fun getResourceString(context: Context, name: String): String =
        context.getString(getResourceIdentifier(context, name, DefType.string))
}
