// Stand-in for another installed app's LifeContentProvider, for runs and tests to install under
// Robolectric as another package: it tells its redeem status, registers, and keeps the token
// and device id that it is handed.
package life

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class LifeContentProvider : ContentProvider() {
    private var token = ""
    private var device = ""
    private var registered = false

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
        val value: Any = when (uri.lastPathSegment) {
            "redeem" -> if (registered) "registered" else "simple"
            "register" -> { registered = true; 1 }
            "token" -> token
            "device" -> device
            else -> return null
        }
        return MatrixCursor(arrayOf("value")).apply { addRow(arrayOf(value)) }
    }

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
        when (uri.lastPathSegment) {
            "token" -> token = values?.getAsString("token") ?: return 0
            "device" -> device = values?.getAsString("device") ?: return 0
            else -> return 0
        }
        return 1
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0
}
