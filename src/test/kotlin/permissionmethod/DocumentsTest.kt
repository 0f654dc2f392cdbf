package permissionmethod

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import host.MediaDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The Android/data scan and the jobs on document URIs, through the shared-storage documents provider. */
class DocumentsTest : HostTest() {
    private fun uri(path: String) =
        DocumentsContract.buildDocumentUriUsingTree(Uri.parse(host.plugin.treeUri), "primary:Android/data/$path").toString()

    private fun width(bytes: Any?) = (bytes as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size).width }

    @Test fun scansAndroidDataByType() {
        file("Android/data/app/a.mp4").also { MediaDecoder.add(it, 3_000) }
        file("Android/data/app/b.mp3"); file("Android/data/app/c.txt"); jpeg("Android/data/app/sub/d.jpg")
        val expected = mapOf("1" to emptyMap(), "2" to mapOf("a.mp4" to 3L), "3" to mapOf("b.mp3" to 0), "4" to mapOf("c.txt" to null))
        for ((type, records) in expected) {
            host.events.clear()
            assertEquals("", call("scanallDocmentT", "type" to type))
            host.run()
            assertEquals(records, records().mapValues { it.value["duration"] })
            assertEquals(6, host.events.count { it is Map<*, *> && "dcurl" in it })
            assertEquals("目录扫描结束", host.events.last())
        }
    }

    @Test fun scopeCloseStopsTheAndroidDataScan() {
        for (i in 1..5) file("Android/data/app/$i.txt")
        call("scanallDocmentT", "type" to "4")
        host.run(6)
        call("_mainScopeclose")
        host.run()
        assertTrue(records().size in 1..4)
        assertEquals(listOf("扫描结束"), host.events.filter { it is String })
    }

    @Test fun copiesAndDeletesDocuments() {
        file("Android/data/app/a.txt", "data")
        assertEquals("ok", call("copyFile", "sourceFilePath" to uri("app/a.txt"), "destinationFilePath" to "got/a.txt"))
        assertEquals("data", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "got/a.txt").readText())
        assertEquals(true, call("deleteFiles", "sourceFilePath" to uri("app/a.txt")))
        assertFalse(File(root, "Android/data/app/a.txt").exists())
    }

    @Test fun readsImagesAndVideoFramesOfDocuments() {
        jpeg("Android/data/app/a.jpg", 40, 30)
        file("Android/data/app/b.mp4").also { MediaDecoder.add(it, 1_000, jpeg("frame.jpg", 16, 8, Color.GREEN)) }
        assertEquals(40, width(call("readdcImage", "path" to uri("app/a.jpg"))))
        assertEquals(40, width(call("getDocumentFilebyte", "path" to uri("app/a.jpg"))))
        assertEquals(16, width(call("getDocmentThumbVideo", "path" to uri("app/b.mp4"))))
        assertNull(call("readdcImage", "path" to Uri.fromFile(File(root, "missing.jpg")).toString()))
    }
}
