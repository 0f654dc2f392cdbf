// Stand-in for the phone's media store (content authority "media"), which Robolectric does not
// have: rows kept in SQLite for the images, video, audio and files collections, files under the
// storage root, and thumbnails (an image's own picture, a video's frame from the media decoder).
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _data TEXT, " +
                "_display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT, date_added INTEGER, " +
                "_size INTEGER, duration INTEGER)"
        )
        return true
    }

    /** content://media/external/COLLECTION/media[/ID], or content://media/external/file[/ID]. */
    private fun collection(uri: Uri) = uri.pathSegments[1]

    private fun id(uri: Uri) = uri.pathSegments.getOrNull(if (collection(uri) == "file") 2 else 3)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (collection(uri) != "file") { where.add("collection = ?"); args.add(collection(uri)) }
        id(uri)?.let { where.add("_id = ?"); args.add(it) }
        selection?.let { where.add("($it)"); args.addAll(selectionArgs.orEmpty()) }
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val file = row.getAsString(MediaStore.MediaColumns.DATA)?.let { File(it) }
            ?: File(File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), name)
        file.parentFile?.mkdirs()
        file.createNewFile()
        row.put("collection", collection(uri))
        row.put(MediaStore.MediaColumns.DATA, file.path)
        row.put(MediaStore.MediaColumns.TITLE, name.substringBeforeLast('.'))
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        row.put(MediaStore.MediaColumns.SIZE, file.length())
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    private fun file(uri: Uri): File {
        query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use {
            if (!it.moveToFirst()) throw java.io.FileNotFoundException(uri.toString())
            return File(it.getString(0))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Ignores the MIME filter and any size asked for in opts, and hands back the whole image or a
     * full-size video frame, whereas the real media store returns a thumbnail scaled to the
     * requested size.
     */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor {
        var picture = file(uri)
        if (collection(uri) == "video") {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(picture.path)
            val frame = retriever.frameAtTime ?: throw java.io.FileNotFoundException("No frame in $picture")
            picture = File.createTempFile("frame", ".png")
            picture.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return AssetFileDescriptor(ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Always null here, whereas the real media store gives the row's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * This and delete change nothing and return 0, whereas the real media store updates or removes
     * the matching rows and returns how many.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
