// Stand-in for the phone's media store (MediaStore's "media" provider): it answers the image
// queries of the album library's picker (MediaReader) with the pictures added here, and has no videos.
package stubs.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import org.robolectric.Robolectric
import java.io.File

class Gallery : ContentProvider() {

    companion object {
        private val pictures = mutableListOf<File>()
        private lateinit var dir: File

        /** Registers an empty gallery under the "media" authority, for the app's context. */
        fun install(context: Context) {
            pictures.clear()
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { mkdirs() }
            Robolectric.setupContentProvider(Gallery::class.java, "media")
        }

        /** Copies the picture into the app's pictures dir, where the picker then lists it. */
        fun add(file: File): File {
            val kept = File(dir, file.name)
            if (kept.absolutePath != file.absolutePath) file.copyTo(kept, true)
            pictures += kept
            return kept
        }
    }

    override fun onCreate() = true

    /** Images: the columns MediaReader asks for, in its order; videos: none. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection ?: arrayOf("_data"))
        if (!uri.path.orEmpty().contains("/images/")) return cursor
        for (f in pictures) cursor.addRow(cursor.columnNames.map {
            when (it) {
                "_data" -> f.absolutePath
                "bucket_display_name" -> f.parentFile?.name
                "mime_type" -> if (f.extension.equals("png", true)) "image/png" else "image/jpeg"
                "date_added" -> f.lastModified() / 1000
                "_size" -> f.length()
                else -> 0
            }
        })
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
