package permissionmethod

import android.graphics.Bitmap
import android.graphics.Color
import host.Host
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Each test runs against a plug-in joined to the host stand-in, on a storage root of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    @get:Rule val temp = TemporaryFolder()
    lateinit var root: File
    lateinit var host: Host

    @Before fun attach() {
        root = temp.newFolder("storage")
        host = Host(root)
    }

    fun file(path: String, text: String = path): File =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    fun jpeg(path: String, width: Int = 40, height: Int = 30, color: Int = Color.RED): File =
        File(root, path).apply { parentFile.mkdirs(); outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 100, it) } }

    fun call(method: String, vararg arguments: Pair<String, Any?>): Any? {
        val reply = host.call(method, mapOf(*arguments))
        if (reply.error != null) throw AssertionError("$method: ${reply.error}")
        return reply.value
    }

    /** The records among the events, by display name. */
    fun records() = host.events.filterIsInstance<Map<*, *>>().filter { "displayName" in it }.associateBy { it["displayName"] }
}
