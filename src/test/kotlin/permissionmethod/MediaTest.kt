package permissionmethod

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import host.MediaDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Video and audio: folder lists, scans and frames, through the phone's media decoder. */
class MediaTest : HostTest() {
    private fun media(path: String, ms: Long, frame: File? = null) = file(path).also { MediaDecoder.add(it, ms, frame) }

    @Test fun listsVideosInSecondsAndAudioInMilliseconds() {
        media("v/a.mp4", 125_999); media("v/b.mkv", 2_000); file("v/untagged.mp4")
        File(root, "v/c.avi").mkdirs()
        media("m/a.mp3", 3_500); media("m/b.flac", 61_000)
        File(root, "m/c.wav").mkdirs()
        val videos = call("getMyVideos", "folderPath" to "$root/v") as List<*>
        assertEquals(mapOf("a.mp4" to 125L, "b.mkv" to 2L, "untagged.mp4" to 0L), videos.associate { it as Map<*, *>; it["displayName"] to it["duration"] })
        val audio = call("getMyAudio", "folderPath" to "$root/m") as List<*>
        assertEquals(mapOf("a.mp3" to "3500", "b.flac" to "61000"), audio.associate { it as Map<*, *>; it["displayName"] to it["duration"] })
    }

    @Test fun deepScansVideosAndAudio() {
        media("Download/a.mp4", 4_000); media("cache/b.avi", 1_000); media("netease/c.mp3", 2_000)
        media("Sounds/d.m4a", 500); media("cache/e.wav", 700); file("cache/untagged.mp4")
        call("setRootdir", "dir" to root.path)
        call("deepScans", "type" to "2")
        host.run()
        assertEquals(mapOf("a.mp4" to ("Download" to 4L), "b.avi" to ("cache" to 1L), "untagged.mp4" to ("cache" to 0L)), records().mapValues { it.value["nowst"] to it.value["duration"] })
        assertEquals("扫描结束", host.events.last())
        host.events.clear()
        call("deepScans", "type" to "3")
        host.run()
        assertEquals(mapOf("c.mp3" to "2000", "d.m4a" to "500", "e.wav" to "700"), records().mapValues { it.value["duration"] })
        assertEquals(listOf("扫描结束"), host.events.filter { it is String })
    }

    private fun image(bytes: Any?) = (bytes as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test fun framesOfVideoFilesAndUris() {
        val frame = jpeg("frame.jpg", 32, 24, Color.BLUE)
        val video = media("a.mp4", 1_000, frame)
        val silent = media("b.mp4", 1_000)
        assertEquals(32, image(call("getFileThumbVideo", "path" to video.path)).width)
        assertEquals(0, (call("getFileThumbVideo", "path" to silent.path) as ByteArray).size)
        val png = call("getVideoFirstFrame", "path" to Uri.fromFile(video).toString()) as ByteArray
        assertTrue(png.copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        assertEquals(24, image(png).height)
    }
}
