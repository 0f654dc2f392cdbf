package permissionmethod

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File

/** The plug-in's joining and its jobs on paths of the storage root. */
class PermissionMethodPluginTest : HostTest() {
    @Test fun joinsDetachesAndFollowsTheNewActivity() {
        host.plugin.onDetachedFromActivityForConfigChanges()
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(rotated))
        call("getAllRequestStoragePermission")
        assertSame(rotated, (ShadowAlertDialog.getLatestAlertDialog().context as ContextWrapper).baseContext)
        host.plugin.onDetachedFromActivity()
        host.plugin.onDetachedFromEngine(host.engine)
        assertTrue(host.call("hasDirectory").notImplemented)
    }

    @Test fun unknownMethodIsNotImplemented() {
        assertTrue(host.call("nothing").notImplemented)
    }

    @Test fun hasAndCreateDirectory() {
        assertEquals(false, call("hasDirectory", "folderpath" to root.path, "foldername" to "a"))
        assertEquals(File(root, "a").absolutePath, call("createDirectory", "createfolderpath" to root.path, "foldername" to "a"))
        assertEquals(true, call("hasDirectory", "folderpath" to root.path, "foldername" to "a"))
    }

    @Test fun listsImagesWithTheirSizeAndOneEventEach() {
        jpeg("p/a.jpg", 40, 30)
        File(root, "p/folder.png").mkdirs()
        file("p/b.txt")
        val images = call("getMyImages", "folderPath" to "$root/p") as List<*>
        assertEquals(listOf(mapOf("a.jpg" to (40 to 30))), images.map { it as Map<*, *>; mapOf(it["displayName"] to (it["width"] to it["height"])) })
        assertEquals(listOf(""), host.events)
    }

    @Test fun listsDocumentsButNotSubfolders() {
        file("d/a.pdf"); file("d/b.txt"); file("d/c.jpg")
        File(root, "d/e.doc").mkdirs()
        val names = (call("getMyWrod", "folderPath" to "$root/d") as List<*>).map { (it as Map<*, *>)["displayName"] }
        assertEquals(setOf("a.pdf", "b.txt"), names.toSet())
    }

    private fun jpegBytes(bitmap: Bitmap, quality: Int) =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    @Test fun compressesImageBytesByFileSize() {
        val small = jpeg("small.jpg")
        val big = jpeg("big.jpg").apply { appendBytes(ByteArray(1_000_001)) }
        val decoded = BitmapFactory.decodeFile(small.path)
        assertArrayEquals(jpegBytes(decoded, 100), call("getFileImagebyte", "path" to small.path) as ByteArray)
        assertArrayEquals(jpegBytes(decoded, 70), call("getFileImagebyte", "path" to big.path) as ByteArray)
        assertArrayEquals(jpegBytes(decoded, 100), call("getFileImagebyte100", "path" to big.path) as ByteArray)
    }

    @Test fun copiesAPathByType() {
        val source = file("s.txt", "data").path
        for ((type, folder) in listOf(3 to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            4 to host.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!,
            null to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))) {
            assertEquals("ok", call("copyFile", "sourceFilePath" to source, "destinationFilePath" to "c$type.txt", "type" to type))
            assertEquals("data", File(folder, "c$type.txt").readText())
        }
    }

    @Test fun deletesAPath() {
        val doomed = file("x.txt")
        assertEquals(true, call("deleteFiles", "sourceFilePath" to doomed.path))
        assertFalse(doomed.exists())
    }

    @Test fun deepScansImagesAndDocumentsOverDownloadAndCache() {
        jpeg("Download/a.jpg"); file("Download/b.pdf"); file("cache/deep/c.txt"); file("Sounds/d.txt")
        call("setRootdir", "dir" to root.path)
        assertEquals("", call("deepScans", "type" to "1"))
        host.run()
        assertEquals(setOf("a.jpg"), records().keys)
        assertEquals("扫描结束", host.events.last())
        host.events.clear()
        call("deepScans", "type" to "4")
        host.run()
        assertEquals(mapOf("b.pdf" to "Download", "c.txt" to "cache"), records().mapValues { it.value["nowst"] })
        assertEquals("扫描结束", host.events.last())
    }

    @Test fun imageStoreDataRepliesAtOnceAndScansImages() {
        jpeg("cache/a.png")
        call("setRootdir", "dir" to root.path)
        assertEquals("", call("getImageStoreData"))
        host.run()
        assertEquals(40, records()["a.png"]!!["width"])
    }

    @Test fun scopeCloseStopsARunningScan() {
        for (i in 1..5) file("Download/$i.txt")
        call("setRootdir", "dir" to root.path)
        call("deepScans", "type" to "4")
        host.run(15)
        assertEquals("", call("_mainScopeclose"))
        host.run()
        assertTrue(records().size in 1..4)
        assertEquals(listOf("扫描结束"), host.events.filter { it == "扫描结束" })
    }

    @Test fun deviceInfoSendsStorageInMegabytesAndMemoryInBytes() {
        assertEquals("", call("getDeviceinfo"))
        host.run()
        val info = host.events.single() as Map<*, *>
        val mb = 1024L * 1024
        assertEquals(root.totalSpace / 4096 * 4096 / mb, info["totalSize"])
        assertEquals((info["totalSize"] as Long - info["availableSize"] as Long).toDouble(), (info["usedSize"] as Long).toDouble(), 1.0)
        assertTrue(info["totalMem"] as Long > 0)
    }

    @Test fun externalStorageDirectoriesAreTheAppFolders() {
        val folders = call("getExternalStorageDirectories") as List<*>
        assertEquals(host.activity.getExternalFilesDir(null)!!.absolutePath, folders.first())
    }
}
