/*
 * Connects a Flutter app to Android storage. Calls on the "permission_method" method channel go
 * through onMethodCall to helpers that check or request storage access, list media from MediaStore
 * or plain folders, read or re-encode image bytes, make thumbnails, and copy, save or delete
 * files. Long scans run as coroutines on a main-thread scope and return at once, then push each
 * found file as a map through the event sink, ending with a text marker. The scans share mutable
 * fields: mediaType picks the file kinds, rootDir roots the folder walk and currentType tags
 * records. onAttachedToEngine, onAttachedToActivity and a Dart listener on the event channel must
 * all be in place before most calls.
 */
package permissionmethod

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One instance serves both channels. The engine callbacks wire the channels and the activity
 * callbacks supply the Activity, whose context, content resolver and title the helpers use.
 */
class PermissionMethodPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * The scan start point. checkDataPermission and openDocumentTree use the same literal, so all
     * three must change together.
     */
    var treeUri =
        "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
    /**
     * Assigned in onAttachedToActivity and onReattachedToActivityForConfigChanges. Any helper that
     * touches it before the first attach throws UninitializedPropertyAccessException, as Kotlin
     * does for an unset lateinit.
     */
    private lateinit var activity: Activity
    private lateinit var channel: MethodChannel ///方法通信
    /**
     * Stays null until the Dart side listens on the event channel. Every emit uses !!, so each
     * scan and getDeviceinfo needs an active listener first or it throws a NullPointerException.
     */
    private var eventSink: EventSink? = null
    private lateinit var eventChannel: EventChannel
    private var logTag = "permission_method:"
    private var channelName = "permission_method"
    /**
     * The Dart side must open an EventChannel with exactly this name to receive scan records and
     * end markers.
     */
    private val eventChannelName = "shujuhuifu2023event"
    /**
     * Set from the "dir" argument of setRootdir. scanAllDirectories appends /Download, /cache,
     * /Sounds and /netease to it, so it must be set before deepScans or getImageStoreData.
     */
    var rootDir = ""
    /**
     * Chooses which files a scan reports. In sendFileInfo, 1 is jpg/png/jpeg, 2 is mp4/avi/mkv, 3
     * is mp3/wav/flac/m4a and 4 is office, text and zip files. In searchFilesRecursive, 2, 3 and 4
     * match video/, audio/ and text/ MIME types.
     */
    var mediaType: Int = 1
    /**
     * Copied into each sendFileInfo record as "nowst". scanAllDirectories sets it before walking
     * each folder.
     */
    var currentType: String = ""
    var resultMap: Map<String, Any> = mutableMapOf()
    var currentDir: File? = null
    /**
     * Coroutine scope for all scans. _mainScopeclose cancels it and builds a fresh one, because a
     * cancelled scope cannot start new coroutines.
     */
    private var scope = CoroutineScope(Dispatchers.Main)
    /**
     * Set to false when getImageMediaList starts a scan and to true when _mainScopeclose stops
     * one.
     */
    var scanComplete = false

    /**
     * Has the DialogInterface.OnClickListener shape so it can be the dialog's positive-button
     * handler. Both parameters are ignored and the system all-files-access settings screen opens.
     */
    private fun openAllFilesSettings(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        activity.startActivity(intent)
    }

    /**
     * Looks only at the folder's direct children, not subfolders. Name suffixes are matched
     * case-sensitively, so "IMG.JPG" is skipped. The whole list goes back once through result
     * after the loop ends.
     */
    fun listImages(folderPath: String?, result: Result) {
        val folder = File(folderPath)
        val images = mutableListOf<Map<String, Any>>()

        if (folder.isDirectory) {
            folder.listFiles().forEach { file ->
                if (file.isFile && (file.name.endsWith(".jpg") || file.name.endsWith(".png") || file.name.endsWith(
                        ".jpeg"
                    ) || file.name.endsWith(".gif"))
                ) {
                    // Sends an empty string on the event channel for each matched image, before
                    // its EXIF is read. These events arrive ahead of the final list on result.
                    eventSink!!.success("")
                    // Width and height come from the EXIF tags, and a file without the tag reports
                    // 0. For example, an image with no TAG_IMAGE_WIDTH reports width 0.
                    val exif =
                        ExifInterface(file.absolutePath)
                    val width =
                        exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    val height =
                        exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    // The keys displayName, filepath, extension, addTime, size and choise are
                    // shared with the other folder listings. addTime is lastModified in
                    // milliseconds and choise starts false.
                    images.add(
                        mapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "extension" to file.extension,
                            "height" to height,
                            "width" to width,

                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false
                        )
                    )
                }
            }
        }
        result.success(images)
    }

    /**
     * Lists the direct children whose names end in .mp4, .avi or .mkv, case-sensitively. A new
     * MediaMetadataRetriever is created and released for each file before the next one.
     */
    fun listVideos(folderPath: String?, result: Result) {
        val folder = File(folderPath)
        val videos = mutableListOf<Map<String, Any>>()

        if (folder.isDirectory) {
            folder.listFiles().forEach { file ->
                if (file.isFile && (file.name.endsWith(".mp4") || file.name.endsWith(".avi") || file.name.endsWith(
                        ".mkv"
                    ))
                ) {

                    // setDataSource reads the file by its path, so this needs direct file access
                    // to the folder rather than a content URI.
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(file.path)
                    val duration =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    // Duration is sent in whole seconds by integer division. For example, "125999"
                    // ms becomes 125, and a file with no duration tag is sent as 0.
                    videos.add(
                        mapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "extension" to file.extension,
                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false,
                            "duration" to (duration?.toLong() ?: 0L) / 1000,
                        )
                    )
                }
            }
        }
        result.success(videos)
    }

    /**
     * Compares File.extension, the text after the last dot, against a fixed set, case-sensitively.
     * "report.PDF" is left out and "a.tar.zip" is kept. Unlike the image and video listings, no
     * metadata is read and no events are sent.
     */
    fun listDocuments(folderPath: String?, result: Result) {
        val folder = File(folderPath)
        val documents = mutableListOf<Map<String, Any>>()

        if (folder.isDirectory) {
            folder.listFiles().forEach { file ->
                val extension = file.extension
                if (file.isFile && (extension == "txt" || extension == "pdf" || extension == "doc" || extension == "docx" || extension == "xls" || extension == "xlsx" || extension == "ppt" || extension == "pptx" || extension == "zip")
                ) {
                    documents.add(
                        mapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "extension" to file.extension,
                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false
                        )
                    )
                }
            }
        }
        result.success(documents)
    }

    /**
     * Picks the set passed to ActivityCompat.requestPermissions. On API 33 and up these are the
     * three granular media-read permissions. Below 33 they are the legacy read and write pair. The
     * request is made by getRequestStoragePermission and getAllRequestStoragePermission.
     */
    private fun getStoragePermissions(): Array<String> {
        // 在安卓33以下版本，使用READ_EXTERNAL_STORAGE权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTag, "提拉米苏")
            return arrayOf(
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        }
        Log.d(logTag, "29以下")
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Suspends only for the delays. RAM figures come from ActivityManager and the disk figures
     * from StatFs on the primary external storage. The map is sent through the event sink, not a
     * method result, because getDeviceinfo has already answered with "".
     */
    private suspend fun getStorageInfo() {
        val activityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val totalMemory: Long = memoryInfo.totalMem
        val availableMemory: Long = memoryInfo.availMem

        println("Total Memory: $totalMemory")
        println("Available Memory: $availableMemory")
        val storageDir = Environment.getExternalStorageDirectory()
        val stat = StatFs(storageDir.path)
        //可得到bytes
        val blockSize = stat.blockSizeLong
        // These short delays only suspend, so other queued main-thread work can run between the
        // StatFs reads.
        delay(10)
        val totalBlocks = stat.blockCountLong
        delay(10)
        val availableBlocks = stat.availableBlocksLong
        delay(10)
        // Both factors are Long, so large volumes do not overflow. For example, 30,000,000 blocks
        // of 4096 bytes give 122,880,000,000 bytes.
        val totalSize = totalBlocks * blockSize
        val availableSize = availableBlocks * blockSize
        val usedSize = totalSize - availableSize
        // Integer division by 1,048,576 truncates. For example, 122,880,000,000 bytes becomes
        // 117187 MB, not 117187.5.
        val mb = (1024 * 1024).toLong()
        val totalSizeMB = totalSize / mb
        val usedSizeMB = usedSize / mb
        val availableSizeMB = availableSize / mb
        val map = mutableMapOf<String, Any>()
        map["totalSize"] = totalSizeMB
        map["usedSize"] = usedSizeMB
        // totalMem is sent in bytes, while the three storage figures are in MB. The
        // available-memory figure is only printed.
        map["totalMem"] = totalMemory
        map["availableSize"] = availableSizeMB
        println("总空间：$totalSizeMB MB")
        println("已使用空间：$usedSizeMB MB")
        println("未使用空间：$availableSizeMB MB")
        // The map keys are totalSize, usedSize, availableSize and totalMem. The Dart listener
        // tells this event apart from scan records by those keys.
        eventSink!!.success(map)
    }

    /**
     * Returns at once and does not wait for the user. On API 30 and up without manager access, it
     * shows a dialog whose button opens settings. In every other case, including devices below API
     * 30, it shows the granted toast.
     */
    private fun requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // 没有权限，提示用户并跳转到设置页面
            AlertDialog.Builder(activity)
                .setMessage("本程序需要您同意允许访问所有文件权限")
                .setPositiveButton("确定") { dialog, which -> openAllFilesSettings(dialog, which) }
                .show()
        } else {
            Toast.makeText(activity, "已获得访问所有文件权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The id must be a MediaStore image _ID in decimal text, such as the mediaId from a listing.
     * Text that is not a number, including "null" from a missing argument, makes toLong throw
     * NumberFormatException.
     */
    private fun getImageThumbnail(id: String, result: Result) {
        val contentResolver: ContentResolver = activity.contentResolver
        val thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
            contentResolver,
            id.toLong(),
            MediaStore.Images.Thumbnails.MINI_KIND,
            null
        )
        // The MINI_KIND thumbnail is re-encoded as JPEG at quality 100, and the bytes reach Dart
        // as a byte array.
        val byteArrayOutputStream = ByteArrayOutputStream()
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Same as getImageThumbnail, but it looks up the MediaStore video thumbnail table, so the id
     * must be a video _ID.
     */
    private fun getVideoThumbnail(id: String, result: Result) {
        val contentResolver: ContentResolver = activity.contentResolver
        val thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
            contentResolver,
            id.toLong(),
            MediaStore.Video.Thumbnails.MINI_KIND,
            null
        )
        val byteArrayOutputStream = ByteArrayOutputStream()
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Returns milliseconds, or 0 when the file has no duration tag. It reads through the
     * DocumentFile's content URI with the activity as context, so it works on tree-URI children
     * with no file path.
     */
    fun getVideoDuration(documentFile: DocumentFile): Long {
        val uri = documentFile.uri
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(activity, uri)
        val duration =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        retriever.release()
        return duration
    }

    /**
     * Copies the content URI's bytes into a temporary file, then reads the frame from that path
     * with MediaMetadataRetriever. The frame is sent as PNG at quality 100. Exceptions inside the
     * try are printed and not passed to result.
     */
    @SuppressLint("Recycle")
    fun getVideoFirstFrame(videoUri: Uri, result: Result) {
        val retriever = MediaMetadataRetriever()
        var videoFrame: Bitmap? = null
        try {
            // 开始读取视频文件
            val inputStream = activity.contentResolver.openInputStream(videoUri)
            inputStream?.let {
                // 创建临时文件
                val tempFile = createTempFileFrom(it)
                retriever.setDataSource(tempFile.absolutePath)
                videoFrame = retriever.frameAtTime
                tempFile.delete() // 删除临时文件
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The retriever is released on both the success path and the exception path.
            retriever.release() // 释放资源
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        videoFrame!!.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Queries the MediaStore video table with no filter or sort and returns a JSON string, which
     * the Dart side must decode. DATE_ADDED comes back as seconds since the epoch in text, unlike
     * the millisecond lastModified used by the folder listings.
     */
    @SuppressLint("Range")
    private fun queryVideoMediaList(): String {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val contentResolver: ContentResolver =
            activity.contentResolver;
        var videos = mutableListOf<Map<String, Any?>>()
        // 指定要查询的列：ID、时长、添加时间、路径、显示名、标题
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE
        )
        // 查询视频URI
        val cursor = contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, null
        )
        while (cursor!!.moveToNext()) {
            val id= cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            val duration= cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
            val filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
            val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
            val songName: String? =cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
            val addTime: String? = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
            // Milliseconds become seconds with two decimals. For example, 125400 becomes "125.40",
            // sent as text rather than a number.
            val formattedDuration: String =
                String.format("%.2f", duration / 1000.0)
            // "title" carries the display name, and the TITLE column is sent as "songName".
            videos.add(
                mutableMapOf(
                    "mediaId" to id,
                    "displayName" to displayName,
                    "filepath" to filepath,
                    "duration" to formattedDuration,
                    "title" to displayName,
                    "songName" to songName,
                    "addTime" to addTime,
                    "choise" to false
                )

            )

        }
        cursor.close()
        val gson = Gson()
        return gson.toJson(videos)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun openDocumentTree(result: Result) {
        val docUri =
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")
        val rootUri = DocumentFile.fromTreeUri(activity, docUri)
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The flags ask for read, write, persistable and prefix grants, so the chosen tree and
        // everything under it stay reachable.
        intent.flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri!!.uri)
        activity.startActivityForResult(intent, 101)
        result.success("")
    }

    /**
     * File.exists is also true for a plain file, so this answers true when a file, not only a
     * folder, has that name. name must not be null or !! throws.
     */
    fun hasDirectory(path: String?, name: String?, result: Result) {
        val directory = File(path, name!!)
        result.success(directory.exists())
    }

    private fun isAllFilesAccessGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Environment.isExternalStorageManager() 返回 true 表示该程序拥有访问所有文件的权限
            Environment.isExternalStorageManager()
        } else {
            // 在 R 以前的版本中，不需要额外的权限授权
            true
        }
    }

    /**
     * Checks one permission: READ_MEDIA_IMAGES on API 33 and up, otherwise READ_EXTERNAL_STORAGE.
     * Granting images alone on API 33 makes this return true.
     */
    private fun hasStoragePermission(): Boolean {

        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(
            activity,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Decodes any image the resolver can open and re-encodes it as JPEG at quality 100. Only an
     * IOException is turned into a null answer, and use closes the stream once decoding ends.
     */
    fun getImageBytesFromUri(path: String?, result: Result) {
        val contentResolver = activity.contentResolver
        try {
            val inputStream = contentResolver.openInputStream(Uri.parse(path))
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            result.success(byteArrayOutputStream.toByteArray())
        } catch (e: IOException) {
            result.success(null)
            e.printStackTrace()

        }
    }


    /**
     * The file at path is decoded and written as a new JPEG at quality 100, whatever its original
     * format. The MediaStore row gets the given display name and lands in the DCIM folder.
     */
    fun saveImageToGallery(path: String, name: String, result: Result) {


        // 从路径读取图片
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())

        // 保存图片到相册
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // MediaStore honours RELATIVE_PATH from API 29, which places the new item directly
            // under DCIM.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val outputStream: OutputStream? = uri?.let { resolver.openOutputStream(it) }
        outputStream?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        // 刷新媒体库
        MediaScannerConnection.scanFile(
            activity,
            arrayOf(uri?.path),
            null,
            null
        )
        result.success("ok")

    }

    /**
     * The video is copied byte for byte under its own file name into DCIM, and the MIME type is
     * always set to video/mp4, whatever the source extension.
     */
    fun saveVideoToGallery(path: String, result: Result) {
        // 从路径读取视频文件
        val videoFile = File(path)

        // 保存视频到相册
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

        val outputStream: OutputStream? = uri?.let { resolver.openOutputStream(it) }
        // Both streams are closed by use. The copy runs only when insert returned a URI and the
        // resolver opened it.
        outputStream?.use { stream ->
            FileInputStream(videoFile).use { inputStream ->
                inputStream.copyStream(stream)
            }
        }

        // 刷新媒体库
        MediaScannerConnection.scanFile(
            activity,
            arrayOf(uri?.path),
            null,
            null
        )

        result.success("ok")
    }

    fun scanAllDocuments(result: Result) {
        // Starts at the treeUri field, so it relies on a grant for that tree, which
        // checkDataPermission reports. mediaType has already been set by scanallDocmentT.
        val dir = DocumentFile.fromTreeUri(activity, Uri.parse(treeUri))
        scope.launch {
            val deferred = CompletableDeferred<Unit>()
            // The deferred is completed only by the walk of the root (the folder with no parent),
            // so nested calls leave it alone and the caller's await holds back the end-of-scan
            // event until the whole tree is walked.
            searchFilesRecursive(dir!!, deferred)
            deferred.await()
            // This end marker text differs from the "扫描结束" used by scanAllDirectories and
            // _mainScopeclose, and the Dart listener has to match the right one.
            eventSink!!.success("目录扫描结束")
            println("目录扫描结束")
        }

        result.success("")

    }

    /**
     * Walks the tree depth-first. For each child it first sends {"dcurl": uri}, then recurses into
     * folders or checks a file's MIME type against mediaType. For mediaType 1 no branch matches,
     * so only dcurl entries are sent. Each 5 ms delay yields the main thread and is where
     * cancellation through _mainScopeclose takes effect.
     */
    private suspend fun searchFilesRecursive(
        dir: DocumentFile,
        deferred: CompletableDeferred<Unit>
    ) {
        val files = dir.listFiles()
        files.forEach { file ->

            if (file != null) {
                // Sent for every entry, folders included, before the type check, so the listener
                // gets one dcurl event per visited entry.
                eventSink!!.success(
                    mapOf(
                        "dcurl" to file.uri.toString()
                    )
                )


                try {
                    if (file.isDirectory) {

                        // 递归搜索子目录
                        searchFilesRecursive(file, deferred)
                        delay(5)
                    } else {
                        // The type comes from the document provider. Entries with no MIME type are
                        // skipped by every branch below.
                        val mimeType = file.type
                        if (mediaType == 2) {

                            if (mimeType != null && mimeType.startsWith("video/")) {


                                println("当前视频url" + file.uri)
                                // Here addTime and size are text, and duration is whole seconds.
                                // For example, getVideoDuration returning 90500 gives 90.
                                eventSink!!.success(
                                    mutableMapOf(
                                        "displayName" to "${file.name}",
                                        "filepath" to file.uri.toString(),
                                        "nowst" to "cache",
                                        "addTime" to "${file.lastModified()}",
                                        "size" to "${file.length()}",
                                        "duration" to getVideoDuration(file) / 1000,
                                    )
                                )
                            }
                        }


                        if (mediaType == 3) {


                            if (mimeType != null) {
                                if (mimeType.startsWith("audio/")) {
                                    // The audio record sends addTime as a Long but size as text,
                                    // and duration is fixed at 0 because no metadata is read.
                                    eventSink!!.success(
                                        mutableMapOf(
                                            "displayName" to "${file.name}",
                                            "filepath" to file.uri.toString(),
                                            "addTime" to file.lastModified(),
                                            "size" to "${file.length()}",
                                            "nowst" to "cache",
                                            "duration" to 0
                                        )
                                    )
                                }
                            }


                        }
                        if (mediaType == 4) {
                            if (mimeType != null) {
                                if (mimeType.startsWith("text/")) {

                                    // "title" is the activity's title, the same for every record,
                                    // and both addTime and size go out as Long.
                                    eventSink!!.success(
                                        mutableMapOf(
                                            "displayName" to "${file.name}",
                                            "filepath" to file.uri.toString(),
                                            "addTime" to file.lastModified(),
                                            "type" to "${file.type}",
                                            "title" to activity.title,
                                            "nowst" to "cache",
                                            "size" to file.length()
                                        )
                                    )
                                }
                            }
                        }


                        delay(5)
                    }
                } catch (e: IOException) {
                    println("文件错误:" + e);
                }
            }
        }
        if (dir.parentFile == null) {
            deferred.complete(Unit)
        }
    }

    /**
     * Turns one file from scanAllDirectories into at most one event, chosen by mediaType. Image
     * and document checks test the end of the whole path without a dot, while the video check
     * includes it. Records carry currentType as "nowst" so the Dart side knows which folder the
     * file came from.
     */
    private fun sendFileInfo(file: File) {

        // The outer catch takes any Exception and drops it, so a file that fails to read is
        // skipped without stopping the folder walk.
        try {

            val path = file.path
            if (mediaType == 1) {
                if (path.endsWith("jpg") || path.endsWith("png") || path.endsWith("jpeg")) {
                    val exif = ExifInterface(file.absolutePath)
                    val width =
                        exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    val height =
                        exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

                    // Images whose EXIF has no width tag read as 0 and are not reported.
                    if (width > 0) {

                        val resultMap = mapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "width" to width,
                            "height" to height,
                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false
                        )

                        eventSink!!.success(resultMap)
                    }
                }

            }
            if (mediaType == 2) {
                if (path.endsWith(".mp4") || path.endsWith(".avi") || path.endsWith(".mkv")) {

                    val retriever = MediaMetadataRetriever()
                    // If the retriever cannot open the file, the stack trace is printed and the
                    // method returns without an event.
                    try {
                        retriever.setDataSource(file.path)
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                        return
                    }

                    // Duration comes back in milliseconds and is sent as whole seconds. For
                    // example, "125400" becomes 125, and a file with no duration tag is sent as 0.
                    val duration =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    if (file.extension.length > 0) {
                        val result = mutableMapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "extension" to file.extension,
                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false,
                            "nowst" to currentType,
                            "duration" to (duration?.toLong() ?: 0L) / 1000,
                        )

                        eventSink!!.success(result)
                    }


                }

            }
            // Unlike the video branch, the audio duration is sent as millisecond text from
            // toString. A missing tag makes the text "null".
            if (mediaType == 3) {
                if (file.isFile && file.extension == "mp3" || file.extension == "wav" || file.extension == "flac" || file.extension == "m4a") {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(file.path)
                    val duration =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    val result = mutableMapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "extension" to file.extension,
                        "addTime" to file.lastModified(),
                        "size" to file.length(),
                        "choise" to false,
                        "nowst" to currentType,
                        "duration" to duration.toString(),
                    )
                    eventSink!!.success(result)


                }

            }
            if (mediaType == 4) {
                if (path.endsWith("txt") || path.endsWith("pdf") || path.endsWith("doc") || path.endsWith(
                        "docx"
                    ) || path.endsWith(
                        "xls"
                    ) || path.endsWith("xlsx") || path.endsWith("zip") || path.endsWith("ppt") || path.endsWith(
                        "pptx"
                    )
                ) {

                    val result = mapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "addTime" to file.lastModified(),
                        "type" to file.extension,
                        "title" to activity.title,
                        "nowst" to currentType,
                        "choise" to false,
                        "size" to file.length()
                    )
                    eventSink!!.success(result)
                }

            }



        } catch (e: Exception) {

        }

    }

    /**
     * Looks for a kept read grant whose URI string equals the tree literal character for
     * character. A grant on a parent or child tree does not count.
     */
    private fun checkDataPermission(result: Result) {
        val permission = activity.contentResolver.persistedUriPermissions.find {
            it.isReadPermission && it.uri.toString() == "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
        }
        result.success(permission !== null)
    }

    /**
     * Picks the target folder by type. 3 goes to the public Music folder, which is created if
     * missing, and the method returns there. 4 goes to the app's own Documents folder. null or any
     * other value goes to public Pictures. destinationFilePath is a relative name under that
     * folder. For example, type 4 with "a/b.pdf" writes to ".../Documents/a/b.pdf" after creating
     * "a".
     */
    @SuppressLint("Recycle")
    private fun copyFile(
        sourceFilePath: String?, destinationFilePath: String?,
        type: Int?, result: Result
    ) {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val targetDirectory = if (type == null || type != 3) {
            if (type == null || type != 4) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            } else {
                activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            }
        } else {
            val musicDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC
            )

            if (!musicDirectory.exists()) {
                if (!musicDirectory.mkdirs()) {
                    // This exception leaves copyFile and onMethodCall before result is answered.
                    throw IOException("Unable to create music directory")
                }
            }

            val destinationFile = File(musicDirectory, destinationFilePath)

            FileInputStream(sourceFilePath).use { inputStream ->
                FileOutputStream(destinationFile).use { outputStream ->
                    inputStream.copyStream(outputStream)
                }
            }

            result.success("ok")
            return


        }


        // Interpolating a File uses its path text, so this joins the chosen folder and the
        // relative name with a slash.
        val destinationPath = "$targetDirectory/$destinationFilePath"
        val destinationFile = File(destinationPath)
        if (!destinationFile.exists()) {

            destinationFile.parentFile?.mkdirs()
        }
        // A source containing "externalstorage" is treated as a content URI from the external
        // storage documents provider and read through the resolver. Anything else is opened as a
        // plain file path.
        if (sourceFilePath!!.contains("externalstorage")) {
            val documentFile =
                DocumentFile.fromSingleUri(activity, Uri.parse(sourceFilePath))

            val inputStream = activity.contentResolver.openInputStream(documentFile!!.uri)

            // FileOutputStream truncates an existing destination, so a repeat copy replaces the
            // old file.
            val outputStream = FileOutputStream(destinationPath)
            if (inputStream != null) {
                // Copies in 1024-byte chunks until read returns -1, then flushes and closes both
                // buffered streams, which also closes the inner ones.
                val buffer = ByteArray(1024)
                val bis = BufferedInputStream(inputStream, 1024)
                val bos =
                    BufferedOutputStream(outputStream, 1024)
                var len: Int
                while (bis.read(buffer, 0, 1024).also { len = it } != -1) {
                    bos.write(buffer, 0, len)
                }
                bos.flush()
                bos.close()
                bis.close()
            }
            result.success("ok")
        } else {
            val sourceFile = File(sourceFilePath)
            println(destinationFile.absoluteFile)

            // With overwrite set to true, copyTo replaces an existing destination instead of
            // throwing FileAlreadyExistsException.
            sourceFile.copyTo(destinationFile, overwrite = true)
            result.success("ok")
        }
    }

    /**
     * A member extension, so it can be called only inside this class. It copies in 1024-byte
     * chunks and leaves both streams open. The callers close them with use.
     */
    public fun InputStream.copyStream(outputStream: OutputStream) {
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (read(buffer).also { bytesRead = it } > 0) {
            outputStream.write(buffer, 0, bytesRead)
        }
    }

    /**
     * Walks rootDir/Download and rootDir/cache recursively and passes each regular file to
     * sendFileInfo with a 10 ms yield between files. Only mediaType 3 goes on to Sounds and
     * netease. Every path ends by sending "扫描结束", which the Dart side treats as the end of the
     * stream.
     */
    private suspend fun scanAllDirectories() {

        Log.e(logTag, "扫描下载")
        // currentType must be set before each walk because sendFileInfo reads it for every record.
        // Sounds and netease reuse the "cache" tag.
        currentType = "Download"
        val downloadDir = File("${rootDir}/Download")
        currentDir = downloadDir
        downloadDir.walk().filter { it.isFile }.forEach { file ->
            sendFileInfo(file)
            delay(10)
        }
        Log.e(logTag, "扫描缓存")
        currentType = "cache";
        val cacheDir = File("${rootDir}/cache")
        currentDir = cacheDir
        cacheDir.walk().filter { it.isFile }.forEach { file ->
            sendFileInfo(file)
            delay(10)
        }
        // Images, videos and documents stop after the two common folders, and only audio scans the
        // extra folders.
        if (mediaType != 3) {
            eventSink!!.success("扫描结束")
            return
        }
        Log.e(logTag, "扫描音频")
        currentType = "cache"
        val soundsDir = File("${rootDir}/Sounds")
        currentDir = soundsDir
        soundsDir.walk().filter { it.isFile }.forEach { file ->
            sendFileInfo(file)
            delay(10)
        }
        Log.e(logTag, "扫描音频")
        currentType = "cache"
        val neteaseDir = File("${rootDir}/netease")
        currentDir = neteaseDir
        neteaseDir.walk().filter { it.isFile }.forEach { file ->
            sendFileInfo(file)
            delay(10)
        }
        eventSink!!.success("扫描结束")
    }

    /**
     * mkdirs creates any missing parents too. The answer is the absolute path whether the folder
     * already existed, was just made, or could not be created.
     */
    fun createDirectory(path: String?, name: String?, result: Result) {
        val directory = File(path, name!!)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        result.success(directory.absolutePath)
    }

    /**
     * The temporary file is created in the default temporary directory with a "temp" prefix.
     * Deleting it is the caller's job, as getVideoFirstFrame does.
     */
    private fun createTempFileFrom(inputStream: InputStream): File {
        val tempFile = File.createTempFile("temp", null)
        val outputStream = FileOutputStream(tempFile)
        inputStream.use { input ->
            outputStream.use { output ->
                input.copyStream(output)
            }
        }
        outputStream.close()
        return tempFile
    }

    /**
     * Uses the same "externalstorage" test as copyFile to choose between deleting through the
     * document provider and deleting a plain file. The answer is true on both branches, and the
     * delete calls' own results are not passed back.
     */
    private fun deleteFile(path: String?, result: Result) {
        if (path!!.contains("externalstorage")) {
            DocumentFile.fromSingleUri(
                activity, Uri.parse(
                    path
                )
            )!!.delete()
        } else {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }
        result.success(true)
    }


    /**
     * Like the video query, this returns a JSON string. Here duration stays as raw milliseconds in
     * a Long, while the video list sends formatted seconds. DATE_ADDED is text in seconds.
     */
    @SuppressLint("Range")
    private fun getAudioMediaList(): String {
        val contentResolver: ContentResolver =
            activity.contentResolver;
        var audios = mutableListOf<Map<String, Any?>?>();
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.MIME_TYPE
        )
        val cursor = contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, null

        )
        while (cursor!!.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
            val displayName =
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
            val filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
            val type = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE))
            val addTime = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))
            val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
            val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
            audios.add(
                mutableMapOf(
                    "mediaId" to id,
                    "displayName" to displayName,
                    "filepath" to filepath,
                    "addTime" to addTime,
                    "type" to type,
                    "title" to title,
                    "duration" to duration,
                    "choise" to false
                )
            )
        }
        cursor.close()
        val gson = Gson()
        return gson.toJson(audios)
    }

    /**
     * Starts getStorageInfo without waiting, and onMethodCall answers "" right away. The figures
     * arrive later as an event.
     */
    private fun getDeviceInfo() {
        scope.launch {
            getStorageInfo()
        }
    }

    /**
     * The path must be a content URI string. The first frame is encoded as JPEG at quality 10. If
     * there is no frame, the answer is an empty byte array.
     */
    private fun getDocumentThumbnail(path: String, result: Result) {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(activity, Uri.parse(path))
        val bitmap = mmr.frameAtTime
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream)

        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Despite being handed a document, this decodes the URI as an image and re-encodes it as JPEG
     * at quality 10, giving small preview bytes.
     */
    fun getDocumentBytes(path: String, result: Result) {
        val contentResolver: ContentResolver = activity.contentResolver
        val documentFile =
            DocumentFile.fromSingleUri(activity, Uri.parse(path))
        val inputStream =
            contentResolver.openInputStream(documentFile!!.uri)
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream)
        val imageData: ByteArray = byteArrayOutputStream.toByteArray()
        result.success(imageData)
    }

    /**
     * The app-specific files folder on each mounted volume, with the primary volume first, as
     * absolute path text. It is rebuilt on every read.
     */
    private val externalStorageDirectories: ArrayList<String>
        get() {
            val externalFilesDirs = activity.getExternalFilesDirs(null)
            val directories = ArrayList<String>()
            for (file in externalFilesDirs) {
                directories.add(file.absolutePath)
            }
            return directories
        }

    /**
     * JPEG quality falls as the source file grows, with decimal thresholds and strict comparisons.
     * For example, a 2,500,000-byte file gets 30, one over 4,000,000 gets 10, and exactly
     * 1,000,000 bytes still gets 100.
     */
    private fun getCompressedImageBytes(path: String, result: Result) {
        //path 原始路径
        val imageFile = File(path)
        val originalSize = imageFile.length()

        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
        val quality = when {
            originalSize > 4000000 -> {
                10 // 超过4MB时使用较高的压缩比例
            }

            originalSize > 3000000 -> {
                20 // 超过3MB时使用较高的压缩比例
            }

            originalSize > 2000000 -> {
                30 // 超过2MB时使用较高的压缩比例
            }

            originalSize > 1000000 -> {
                70 // 超过1MB时使用较高的压缩比例
            }

            else -> {
                100 // 默认压缩比例
            }
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Decodes the file and re-encodes it as JPEG at quality 100, with no size checks.
     */
    private fun getImageBytes100(path: String, result: Result) {
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Finds files in the MediaStore Files table whose display names end in one of nine extensions,
     * matched case-insensitively through lower(). A null projection returns every column, and the
     * result is a JSON string.
     */
    @SuppressLint("Range")
    private fun getDocumentMediaList(): String {
        val contentResolver: ContentResolver = activity.contentResolver;

        var documents = mutableListOf<Map<String, Any?>?>();
        val args: MutableList<String> = ArrayList()
        val extensions = arrayOf(
            "txt",
            "pdf", "doc", "ppt", "pptx", "zip", "xls", "xlsx", "docx"
        )
        val sb = StringBuilder()
        // Builds one "(lower(...) LIKE ?)" clause per extension joined by OR, each with a "%.ext"
        // argument. For example, the second clause pairs with "%.pdf".
        for (i in extensions.indices) {
            if (i > 0) {
                sb.append(" OR ")
            }
            sb.append("(lower(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ?)")
            args.add(("%." + extensions[i]).toLowerCase())

        }
        contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            null,
            sb.toString(),
            args.toTypedArray<String>(),
            null
        )?.close()
        val cursor = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            null,
            sb.toString(),
            args.toTypedArray<String>(),
            null
        )
        // use closes the cursor. If the query returns null, the list stays empty and "[]" is
        // returned.
        cursor?.use {
            while (it.moveToNext()) {
                documents.add(
                    mutableMapOf(
                        "mediaId" to it.getString(it.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                        "displayName" to it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)),
                        "filepath" to it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.DATA)),
                        "addTime" to it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)),
                        "type" to it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)),
                        "size" to it.getLong(it.getColumnIndex(MediaStore.Files.FileColumns.SIZE)),
                        "choise" to false
                    )
                )
            }
        }


        val gson = Gson()

        return gson.toJson(documents);
    }

    /**
     * Reads the frame at time 0, or the nearest sync frame to it, from a file path and encodes it
     * as JPEG at quality 10. If no frame is returned, the answer is an empty byte array.
     */
    private fun getFileVideoThumbnail(path: String, result: Result) {
        ThumbnailUtils.createVideoThumbnail(
            path,
            MediaStore.Images.Thumbnails.MINI_KIND
        )
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(path)
        val byteArrayOutputStream = ByteArrayOutputStream()
        val bitmap = mmr.getFrameAtTime(
            0,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        )
        bitmap?.compress(
            Bitmap.CompressFormat.JPEG,
            10,
            byteArrayOutputStream
        )
        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Sets mediaType to 1 and starts the folder scan, then returns "" at once. Image records
     * arrive through the event sink, ending with "扫描结束".
     */
    private fun getImageMediaList(): String {
        scanComplete = false
        mediaType = 1
        scope.launch {
            withContext(Dispatchers.Main) {

                scanAllDirectories()
            }
        }


        return "";
    }

    /**
     * Lists the direct children with audio extensions, matched case-sensitively. Duration is
     * millisecond text, and a missing tag gives "null".
     */
    fun getAudioFiles(folderPath: String?, result: Result) {
        val folder = File(folderPath)
        val audios = mutableListOf<Map<String, Any>>()

        if (folder.isDirectory) {
            folder.listFiles().forEach { file ->
                if (file.isFile && (file.extension == "mp3" || file.extension == "wav" || file.extension == "flac" || file.extension == "m4a")) {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(file.path)
                    val duration =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()

                    audios.add(
                        mapOf(
                            "displayName" to file.name,
                            "filepath" to file.path,
                            "extension" to file.extension,
                            "addTime" to file.lastModified(),
                            "size" to file.length(),
                            "choise" to false,
                            "duration" to duration.toString()
                        )
                    )

                }
            }
        }
        result.success(audios)
    }

    /**
     * Starts a folder scan for whatever mediaType deepScans just set, and returns before it
     * finishes.
     */
    private fun deepScan() {
        scope.launch {
            withContext(Dispatchers.Main) {
                scanAllDirectories()
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, eventChannelName)
        eventChannel.setStreamHandler(object : StreamHandler {
            // Each new listener replaces the sink that every scan emits to.
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSink = events
                Log.d(logTag, "event 初始化成功")
            }


            // Only logs. eventSink keeps the old sink after the Dart side cancels.
            override fun onCancel(arguments: Any?) {
                Log.d(logTag, "cancelling listener")
            }
        })
    }

    /**
     * Dispatches on the exact method name, and any other name gets notImplemented. Arguments read
     * as "${call.argument<Any>(...)}" become the text "null" when missing. Most branches answer
     * through result inside the helper, while the scan branches answer at once and stream the
     * rest.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getVideoMediaList") {
            result.success(queryVideoMediaList())
        } else if (call.method == "hasDirectory") {
            hasDirectory(
                call.argument("folderpath"),
                call.argument("foldername"),
                result
            )
        } else if (call.method == "getThumbImage") {
            getImageThumbnail("${call.argument<Any>("pid")}", result)
        } else if (call.method == "getThumbVideo") {
            getVideoThumbnail("${call.argument<Any>("pid")}", result)
        } else if (call.method == "deepScans") {
            // The type argument must arrive as decimal text such as "2". It is stored before the
            // scan starts because the walk reads mediaType throughout.
            mediaType = call.argument<String>("type")!!.toInt()
            deepScan();
            result.success("");
        } else if (call.method == "getMyAudio") {
            getAudioFiles(call.argument("folderPath"), result)
        } else if (call.method == "scanallDocmentT") {
            mediaType = call.argument<String>("type")!!.toInt()
            scanAllDocuments(result);
        } else if (call.method == "hasAllRequestStoragePermission") {
            // True only when the media-read permission is granted and, on API 30 and up, all-files
            // access too.
            result.success(hasStoragePermission() && isAllFilesAccessGranted())
        } else if (call.method == "getFileImagebyte100") {
            getImageBytes100("${call.argument<Any>("path")}", result)
        } else if (call.method == "getFileImagebyte") {
            getCompressedImageBytes("${call.argument<Any>("path")}", result)
        } else if (call.method == "checkdataPermission") {
            checkDataPermission(result);
        } else if (call.method == "deleteFiles") {
            deleteFile(call.argument("sourceFilePath"), result)
        } else if (call.method == "checkdataPermission111") {
            checkDataPermission(result);
        } else if (call.method == "hasRequestStoragePermission") {
            result.success(hasStoragePermission());

        } else if (call.method == "readdcImage") {
            getImageBytesFromUri("${call.argument<Any>("path")}", result)
        } else if (call.method == "savexiangce") {
            saveImageToGallery(
                "${call.argument<Any>("path")}",
                "${call.argument<Any>("name")}",
                result
            )
        } else if (call.method == "copyFile") {
            copyFile(
                call.argument("sourceFilePath"),
                call.argument("destinationFilePath"),
                call.argument("type"),
                result
            )
        } else if (call.method == "setRootdir") {
            rootDir = "${call.argument<Any>("dir")}";
            result.success("");
        } else if (call.method == "getRequestStoragePermission") {
            if (!hasStoragePermission()) {
                // The request dialog is asynchronous, so the answer reflects the state before the
                // user responds. Dart has to ask again afterwards.
                ActivityCompat.requestPermissions(activity, getStoragePermissions(), 100);
            }
            result.success(hasStoragePermission());
        } else if (call.method == "getExternalStorageDirectories") {
            result.success(externalStorageDirectories)
        } else if (call.method == "getFileMediaList") {
            result.success(getDocumentMediaList())
        } else if (call.method == "createDirectory") {
            createDirectory(
                call.argument("createfolderpath"),
                call.argument("foldername"),
                result
            )
        } else if (call.method == "_mainScopeclose") {
            // Cancelling stops any running walk at its next delay. The new scope lets later scans
            // start, and the "扫描结束" event lets the listener close as if a folder scan had
            // finished.
            scope.cancel()
            scope = CoroutineScope(Dispatchers.Main)
            scanComplete = true
            eventSink!!.success("扫描结束")
            result.success("");
        } else if (call.method == "savexiangcevideo") {
            saveVideoToGallery("${call.argument<Any>("path")}", result)
        } else if (call.method == "getDocmentThumbVideo") {
            getDocumentThumbnail("${call.argument<Any>("path")}", result)
        } else if (call.method == "getDocumentFilebyte") {
            getDocumentBytes("${call.argument<Any>("path")}", result)
        } else if (call.method == "getckdataPermission") {
            openDocumentTree(result)
        } else if (call.method == "getAudioMediaList") {
            result.success(getAudioMediaList());
        } else if (call.method == "getDeviceinfo") {
            getDeviceInfo();
            result.success("");
        } else if (call.method == "getFileThumbVideo") {
            getFileVideoThumbnail("${call.argument<Any>("path")}", result)
        } else if (call.method == "getVideoFirstFrame") {
            // The path is read as text and parsed as a content URI for getVideoFirstFrame.
            val videoUri = Uri.parse(call.argument("path"))
            getVideoFirstFrame(videoUri, result)
        } else if (call.method == "getImageStoreData") {
            result.success(getImageMediaList())
        } else if (call.method == "getMyVideos") {
            listVideos(call.argument("folderPath"), result)
        } else if (call.method == "getMyImages") {
            listImages(call.argument("folderPath"), result)
        } else if (call.method == "getMyWrod") {
            listDocuments(call.argument("folderPath"), result)
        } else if (call.method == "getAllRequestStoragePermission") {
            if (!hasStoragePermission()) {
                ActivityCompat.requestPermissions(activity, getStoragePermissions(), 100);
            }
            // Both the media permission request and the all-files prompt are started, and neither
            // is awaited before answering.
            requestAllFilesAccess();

            result.success(hasStoragePermission());
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared here. The event channel's stream handler and
        // eventSink are left as they are.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Each later helper uses this Activity as its context, so the plugin must be attached to
        // an activity before those calls.
        activity = binding.activity
    }

    /**
     * Empty, so the old Activity reference stays in use until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
    }

}
