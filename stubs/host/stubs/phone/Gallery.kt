// Stand-in for the phone's media store (MediaStore's "media" provider): it answers the image
// queries of the album library's picker (MediaReader) with the pictures added here, and has no videos.
// A picture of an ID card carries the card's printed lines as text, for the server stand-in's recognition.
package stubs.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import org.robolectric.Robolectric
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import javax.imageio.ImageIO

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

        /**
         * Copies the picture into the app's pictures dir, where the picker then lists it. With lines
         * (a card's "label words"), the copy is a PNG that carries them, one a line, in a text chunk
         * (iTXt, keyword Description, UTF-8).
         */
        fun add(file: File, lines: List<String> = emptyList()): File {
            val kept = File(dir, if (lines.isEmpty()) file.name else file.nameWithoutExtension + ".png")
            if (lines.isNotEmpty()) {
                val image = ImageIO.read(file) ?: throw IllegalArgumentException("not a picture: $file")
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                // keyword, NUL, compression flag and method 0, empty language tag and translated keyword, the text
                val data = "Description".toByteArray() + ByteArray(5) + lines.joinToString("\n").toByteArray(Charsets.UTF_8)
                val crc = CRC32().apply { update("iTXt".toByteArray()); update(data) }.value.toInt()
                val chunk = ByteBuffer.allocate(12 + data.size).putInt(data.size).put("iTXt".toByteArray()).put(data).putInt(crc)
                // The chunk goes before IEND, the last 12 bytes.
                kept.writeBytes(png.copyOfRange(0, png.size - 12) + chunk.array() + png.copyOfRange(png.size - 12, png.size))
            } else if (kept.absolutePath != file.absolutePath) file.copyTo(kept, true)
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
