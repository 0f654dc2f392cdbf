package permissionmethod

import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import com.google.gson.Gson
import host.MediaDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Lists, thumbnails and gallery saves through the phone's media store. */
class MediaStoreTest : HostTest() {
    private fun list(method: String) = Gson().fromJson(call(method) as String, List::class.java).map { it as Map<*, *> }

    @Test fun listsVideosAudioAndDocuments() {
        host.index(file("Movies/a.mp4").also { MediaDecoder.add(it, 125_400) })
        host.index(file("Music/song.mp3").also { MediaDecoder.add(it, 3_000) })
        host.index(file("Documents/a.pdf")); host.index(file("Documents/B.DOCX")); host.index(jpeg("DCIM/c.jpg"))
        assertEquals(listOf("a.mp4" to "%.2f".format(125.4)), list("getVideoMediaList").map { it["displayName"] to it["duration"] })
        assertEquals(listOf("song" to 3000.0), list("getAudioMediaList").map { it["title"] to it["duration"] })
        assertEquals(setOf("a.pdf", "B.DOCX"), list("getFileMediaList").map { it["displayName"] }.toSet())
    }

    private fun color(bytes: Any?) = (bytes as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size).getPixel(5, 5) }

    @Test fun thumbnailsOfImagesAndVideos() {
        val image = host.index(jpeg("DCIM/a.jpg", color = Color.RED))
        val video = host.index(file("Movies/b.mp4").also { MediaDecoder.add(it, 1_000, jpeg("frame.jpg", color = Color.BLUE)) })
        assertTrue(Color.red(color(call("getThumbImage", "pid" to image))) > 200)
        assertTrue(Color.blue(color(call("getThumbVideo", "pid" to video))) > 200)
    }

    private fun names(collection: android.net.Uri) =
        host.activity.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    @Test fun savesImagesAndVideosToTheGallery() {
        val picture = jpeg("a.jpg", 20, 10)
        assertEquals("ok", call("savexiangce", "path" to picture.path, "name" to "shot.jpg"))
        val shot = File(root, "DCIM/shot.jpg")
        assertEquals(20, BitmapFactory.decodeFile(shot.path).width)
        assertEquals(listOf(shot.path), names(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        val video = file("b.mp4", "video bytes")
        assertEquals("ok", call("savexiangcevideo", "path" to video.path))
        val saved = File(root, "DCIM/b.mp4")
        assertArrayEquals(video.readBytes(), saved.readBytes())
        assertEquals(listOf(saved.path), names(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
    }
}
