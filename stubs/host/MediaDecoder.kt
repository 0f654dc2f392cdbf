// Stand-in for the device's media decoder, which Robolectric does not have: a shadow of
// MediaMetadataRetriever that knows media files by their content, so the same file is found under
// its path, under a content URI and in a copy. For each it knows a duration in ms and, optionally,
// a frame (an image file, decoded as its picture). A file it does not know has none of those tags.
package host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.security.MessageDigest

@Implements(MediaMetadataRetriever::class)
class MediaDecoder {
    class Media(val durationMs: Long, val frame: File?)

    companion object {
        private val known = HashMap<String, Media>()

        private fun digest(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Tells the decoder that [media] lasts [durationMs] and shows [frame]. */
        @JvmStatic
        fun add(media: File, durationMs: Long, frame: File? = null) {
            known[digest(media.readBytes())] = Media(durationMs, frame)
        }

        @JvmStatic
        fun lookup(media: File): Media? = known[digest(media.readBytes())]
    }

    private var media: Media? = null

    @Implementation
    fun setDataSource(path: String) {
        val file = File(path)
        if (!file.isFile) throw IllegalArgumentException("No such media file: $path")
        media = lookup(file)
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Cannot open $uri")
        media = known[digest(bytes)]
    }

    private fun frame(): Bitmap? = media?.frame?.let { BitmapFactory.decodeFile(it.path) }

    @Implementation
    fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) media?.durationMs?.toString() else null

    @Implementation
    fun getFrameAtTime(): Bitmap? = frame()

    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame()
}
