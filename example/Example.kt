// The example start: does the Flutter engine's and the phone's part for PermissionMethodPlugin
// under Robolectric (through the host stand-in in stubs/) and runs the plug-in's calls from a
// script, printing replies, events and what the screen shows. See README.md for its lines.
package example

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.provider.DocumentsContract
import android.widget.Toast
import host.Host
import host.MediaDecoder
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Example {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val run = JUnitCore.runClasses(Example::class.java)
            run.failures.forEach { println(it.trace) }
            exitProcess(if (run.wasSuccessful()) 0 else 1)
        }
    }

    private lateinit var host: Host
    private lateinit var out: File
    private var toast: Toast? = null
    private var dialog: AlertDialog? = null
    private var request: ShadowActivity.PermissionsRequest? = null
    private var files = 0

    @Test
    fun run() {
        val script = File(System.getProperty("script"))
        out = File(System.getProperty("out")).apply { mkdirs() }
        host = Host(File(System.getProperty("storage")).absoluteFile.apply { mkdirs() })
        host.onEvent = { println("event: ${show(it)}") }
        for (line in script.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "wait" -> host.run(words.getOrNull(1)?.toLong())
                "grant" -> when (words[1]) {
                    "storage" -> host.grantStorage()
                    "allfiles" -> host.grantAllFiles()
                    "tree" -> host.grantTree()
                }
                "tap" -> { dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick(); host.run(0) }
                "media" -> MediaDecoder.add(File(words[1]), words[2].toLong(), words.getOrNull(3)?.let { File(it) })
                "index" -> println("indexed ${words[1]}: row ${host.index(File(words[1]))}")
                else -> call(words[0], line.substringAfter(words[0]).trim())
            }
            screen()
        }
    }

    private fun call(method: String, json: String) {
        val arguments = HashMap<String, Any?>()
        if (json.isNotEmpty()) {
            val objects = JSONObject(json)
            for (key in objects.keys()) arguments[key] = objects.get(key).takeIf { it != JSONObject.NULL }
        }
        val reply = host.call(method, arguments)
        when {
            reply.notImplemented -> println("not implemented $method")
            reply.error != null -> println("error $method: ${reply.error}")
            reply.done -> println("reply $method: ${show(reply.value)}")
        }
    }

    private fun show(value: Any?): String {
        if (value !is ByteArray) return value.toString()
        val file = File(out, "reply${++files}.bin")
        file.writeBytes(value)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(value, 0, value.size, bounds)
        val picture = if (bounds.outWidth > 0) " image ${bounds.outWidth}x${bounds.outHeight}" else ""
        return "${value.size} bytes in ${file.path}$picture"
    }

    /** Prints what is new on the screen: a toast, a dialog, a started activity, a permission request. */
    private fun screen() {
        val activity = shadowOf(host.activity)
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            println("screen: toast \"${ShadowToast.getTextOfLatestToast()}\"")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
            dialog = it
            println("screen: dialog \"${shadowOf(it).message}\" [${it.getButton(DialogInterface.BUTTON_POSITIVE).text}]")
        }
        while (true) {
            val started = activity.nextStartedActivityForResult ?: break
            val initial = started.intent.getParcelableExtra<android.net.Uri>(DocumentsContract.EXTRA_INITIAL_URI)
            val code = if (started.requestCode >= 0) " (request ${started.requestCode})" else ""
            println("screen: activity ${started.intent.action}$code" + (initial?.let { " at $it" } ?: ""))
        }
        activity.lastRequestedPermission?.takeIf { it !== request }?.let {
            request = it
            println("screen: permission request ${it.requestedPermissions.toList()} (request ${it.requestCode})")
        }
    }
}
