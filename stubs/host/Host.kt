// Stand-in for the host that loads this plug-in: the Flutter engine and app's part under
// Robolectric (the Android host). It attaches PermissionMethodPlugin to the engine and to an
// activity, listens on the event channel, sends calls on the method channel through the messenger,
// and runs the main looper. It also stands in for the phone's primary storage volume (a folder it
// is given), its disk and memory figures (the machine's own), its all-files access switch and the
// user's answers. The tests and the example share it.
package host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import permissionmethod.PermissionMethodPlugin
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URLConnection
import java.time.Duration

class Host(storage: File) {
    val events = mutableListOf<Any?>()
    var onEvent: (Any?) -> Unit = {}
    val messenger = BinaryMessenger()
    val engine = FlutterPlugin.FlutterPluginBinding(messenger)
    val plugin = PermissionMethodPlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        Robolectric.setupContentProvider(DocumentsProvider::class.java, DocumentsProvider.AUTHORITY)
        ShadowStatFs.registerStats(storage, blocks(storage.totalSpace), blocks(storage.freeSpace), blocks(storage.usableSpace))
        val memory = ActivityManager.MemoryInfo()
        memory.totalMem = (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        // All-files access is off until the user turns it on: the app-op answers with the permission.
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, AppOpsManager.MODE_DEFAULT)
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        messenger.listen("shujuhuifu2023event", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
                onEvent(event)
            }
        })
    }

    private fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()

    /** What came back for one call: a value, an error or not implemented. */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorMessage }
        override fun notImplemented() { done = true; notImplemented = true }
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        messenger.invokeMethod("permission_method", method, arguments, reply)
        return reply
    }

    /** Runs the main looper until nothing is left, or only for [ms] milliseconds of its clock. */
    fun run(ms: Long? = null) {
        val looper = shadowOf(Looper.getMainLooper())
        if (ms != null) return looper.idleFor(Duration.ofMillis(ms))
        looper.idle()
        while (looper.nextScheduledTaskTime != Duration.ZERO) looper.runToNextTask()
    }

    /** The user allows the runtime permission prompt. */
    fun grantStorage() = shadowOf(activity.application).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** The user turns on all-files access in settings. */
    fun grantAllFiles() = shadowOf(activity.application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    /** The user picks [tree] in the folder picker and the app keeps that read grant. */
    fun grantTree(tree: String = plugin.treeUri) =
        activity.contentResolver.takePersistableUriPermission(Uri.parse(tree), Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** The phone's media scanner adds [file] to the media store; gives its row id. */
    fun index(file: File): Long {
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: ""
        val collection = when (mime.substringBefore('/')) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        values.put(MediaStore.MediaColumns.DURATION, MediaDecoder.lookup(file)?.durationMs)
        return ContentUris.parseId(activity.contentResolver.insert(collection, values)!!)
    }
}
