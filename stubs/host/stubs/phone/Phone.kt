// Stands in for the phone: Robolectric hosts the app as a phone would (AppContext from the manifest,
// StartActivity from the launcher intent, the splash's permissions granted as a user grants them),
// the community server stand-in runs on loopback, and a person uses the screens from the terminal:
// one command a line on standard input, the screen printed after each (see `bash stubs/phone`).
package stubs.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brivaria.client.retrofit.RetrofitHelper
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.CommunityServer
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration
import kotlin.system.exitProcess

/** Points the app's setting at a free loopback port and runs the session in Robolectric. */
fun main() {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("brivaria.scheme", "http")
    System.setProperty("brivaria.host", "127.0.0.1")
    System.setProperty("brivaria.port", port.toString())
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(PhoneSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Retrofit picks its callback thread by java.vm.name: on a phone (Dalvik) it answers on the main
 * looper, as the app expects. Its Platform is made once, while the name says so; the real name
 * comes back at once for OkHttp, which reads it too.
 */
fun answerOnTheMainLooper() {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    Class.forName("retrofit2.Platform")
    System.setProperty("java.vm.name", vm)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneSession {

    companion object {
        lateinit var server: CommunityServer

        /** The server runs before AppContext is created. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            answerOnTheMainLooper()
            server = CommunityServer.start(System.getProperty("brivaria.port")!!.toInt())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /** The task's activities, the top one last, and which of them are paused and stopped. */
    private val stack = mutableListOf<ActivityController<Activity>>()
    private val stopped = mutableSetOf<Activity>()
    private var toasts = 0

    @Test
    fun run() {
        Gallery.install(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show()
        looper.idleFor(Duration.ofSeconds(1))
        follow()
        show()
        val input = System.`in`.bufferedReader(Charsets.UTF_8)
        while (stack.isNotEmpty()) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            out.println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (word == "quit") break
            try {
                command(word, rest)
                follow()
            } catch (e: Exception) {
                val cause = generateSequence<Throwable>(e) { it.cause }.last()
                out.println("! " + if (e is Refusal) e.message else "${cause.javaClass.simpleName}: ${cause.message}")
                if (e !is Refusal) e.printStackTrace()
                follow()
            }
            show()
        }
        if (stack.isEmpty()) out.println("(the app has closed)")
    }

    private val top get() = stack.last().get()

    /** A command that does not fit the screen: said on the screen, with no stack trace. */
    private class Refusal(msg: String) : Exception(msg)

    private fun refuse(msg: String): Nothing = throw Refusal(msg)

    private fun command(word: String, rest: String) {
        val args = rest.split(Regex("\\s+"))
        when (word) {
            "type" -> (find(args[0]) as? EditText ?: refuse("no field ${args[0]}")).setText(rest.substringAfter(' ', ""))
            "tap" -> click(find(rest) ?: refuse("nothing to tap: $rest"))
            "row" -> row(find(args[0]) ?: refuse("no list ${args[0]}"), args[1].toInt())
            "tab" -> {
                val tabs = (if (args.size > 1) find(args[0]) else views(windows()).lastOrNull { it is TabLayout }) as? TabLayout
                        ?: refuse("no tabs")
                (tabs.getTabAt(args.last().toInt()) ?: refuse("no tab ${args.last()}")).select()
            }
            "menu" -> {
                val menu = views(windows()).filterIsInstance<Toolbar>().map { it.menu }
                        .firstOrNull { m -> (0 until m.size()).any { m.getItem(it).title?.toString() == rest } } ?: refuse("no menu item $rest")
                menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title?.toString() == rest }.itemId, 0)
            }
            "dialog" -> {
                val window = windows().drop(1).lastOrNull() ?: refuse("no dialog is open")
                click(views(listOf(window)).lastOrNull { (it as? TextView)?.text?.toString() == rest } ?: refuse("no $rest in the dialog"))
            }
            "back" -> back()
            "wait" -> {
                settle()
                Thread.sleep(300)
                looper.idleFor(Duration.ofSeconds(2))
            }
            "shot" -> shot(File(rest))
            "photo" -> out.println("  (gallery: ${Gallery.add(File(args[0]).absoluteFile,
                    rest.substringAfter(' ', "").split('|').map { it.trim() }.filter { it.isNotEmpty() })})")
            "scan" -> {
                val reader = views(windows()).firstOrNull { it is QRCodeReaderView } ?: refuse("no QR reader on this screen")
                // No camera frame is decoded: the text goes straight to the reader's private
                // listener, with three zero points as the code's corners.
                val field = QRCodeReaderView::class.java.getDeclaredField("mOnQRCodeReadListener").apply { isAccessible = true }
                (field.get(reader) as QRCodeReaderView.OnQRCodeReadListener).onQRCodeRead(rest, arrayOf(PointF(), PointF(), PointF()))
            }
            "ring" -> out.println("  (ringing room ${args[0]}: call ${server.ring(args[0], args.getOrNull(1)?.let { File(it).absoluteFile }).guid})")
            else -> out.println("! commands: type <id> <text>, tap <id or text>, row <list id> <n>, tab [<tabs id>] <n>, " +
                    "menu <title>, dialog <item or button text>, back, wait, shot <file.png>, photo <file> [<label> <words>|…], " +
                    "scan <text>, ring <room> [<picture file>], quit")
        }
    }

    /** Lets the main looper run until the app's requests have answered, as AppTest does. */
    private fun settle() {
        val calls = RetrofitHelper.client(app).dispatcher()
        // Counted, not timed: Robolectric's clock stands still while the looper is not idled.
        for (i in 0 until 1000) {
            looper.idle()
            if (calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0) break
            Thread.sleep(10)
        }
        looper.idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // Only an intent naming an activity class of this process is opened. An implicit intent or
        // any other class is printed as leaving the app, where a phone would hand it to another
        // app.
        val cls = runCatching { Class.forName(intent.component!!.className) }.getOrNull()
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            out.println("  (leaves the app: ${intent.action ?: ""} ${intent.data ?: intent.component ?: ""})")
            return
        }
        // The covered activity is paused and stopped before the new one is created; on Android it
        // is paused first but stopped only after the new one has resumed.
        stack.lastOrNull()?.let { cover(it) }
        stack += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
    }

    private fun cover(c: ActivityController<Activity>) {
        if (c.get() !in stopped) c.pause().stop()
        stopped += c.get()
    }

    /** Opens the activities the app started and drops the finished ones, until nothing changes. */
    private fun follow() {
        do {
            settle()
            var changed = false
            while (true) {
                open(shadowOf(app).nextStartedActivity ?: break)
                changed = true
            }
            stack.filter { it.get().isFinishing }.forEach {
                cover(it)
                it.destroy()
                stopped -= it.get()
                stack -= it
                changed = true
            }
            stack.lastOrNull()?.takeIf { it.get() in stopped }?.let {
                it.restart().resume()
                stopped -= it.get()
            }
        } while (changed)
    }

    private fun back() {
        val shown = ShadowDialog.getLatestDialog()
        val popup = shadowOf(app).latestPopupWindow
        // A showing popup is dismissed before the latest dialog is asked, whichever lies on top;
        // on Android the back key goes to the focused window.
        when {
            popup?.isShowing == true -> popup.dismiss()
            shown?.isShowing == true -> shown.onBackPressed()
            else -> top.onBackPressed()
        }
    }

    /** The top activity's window and the windows (dialogs, popups) opened over it, toasts aside. */
    private fun windows(): List<View> {
        val all = WindowManagerGlobal.getInstance().windowViews
        val decor = top.window.decorView
        return listOf(decor) + all.drop(all.indexOf(decor) + 1).filter {
            it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_TOAST
        }
    }

    /** Every shown view of those windows, parents first. */
    private fun views(roots: List<View>): List<View> = roots.flatMap { root ->
        if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> views((0 until g.childCount).map { g.getChildAt(it) }) } ?: emptyList())
    }

    /** By id name (the top window first), else by text. */
    private fun find(key: String): View? {
        val all = views(windows()).reversed()
        return all.firstOrNull { name(it) == key } ?: all.firstOrNull { (it as? TextView)?.text?.toString() == key }
                ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.contains(key) == true }
    }

    /** Clicks the view, or the row or clickable parent it sits in, as a finger would. */
    private fun click(v: View) {
        var view = v
        while (true) {
            val parent = view.parent
            if (view.isClickable || parent !is View) break
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
                return
            }
            if (parent is RecyclerView) break
            view = parent
        }
        if (!view.isEnabled) out.println("  (${name(view) ?: "it"} is disabled)")
        else if (!view.performClick()) out.println("  (${name(view) ?: "it"} does nothing)")
    }

    private fun row(list: View, n: Int) {
        when (list) {
            is RecyclerView -> {
                list.scrollToPosition(n)
                looper.idle()
                click(list.findViewHolderForAdapterPosition(n)?.itemView ?: refuse("no row $n"))
            }
            is AdapterView<*> -> {
                list.setSelection(n)
                looper.idle()
                click(list.getChildAt(n - list.firstVisiblePosition) ?: refuse("no row $n"))
            }
            else -> refuse("${name(list)} is not a list")
        }
    }

    private fun name(v: View): String? =
            if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun show() {
        if (stack.isEmpty()) return
        val toolbar = views(windows().take(1)).filterIsInstance<Toolbar>().firstOrNull()
        out.println("── ${top.javaClass.simpleName} «${toolbar?.title ?: top.title}» ──")
        windows().forEachIndexed { i, w ->
            if (i > 0) out.println("── ${if (w.javaClass.simpleName.contains("Popup")) "popup" else "dialog"} ──")
            dump(w, "  ")
        }
        val shown = shadowOf(app).shownToasts
        shown.drop(toasts).forEach {
            out.println("  toast: ${it.view?.findViewById<TextView>(android.R.id.message)?.text ?: ShadowToast.getTextOfLatestToast()}")
        }
        toasts = shown.size
        out.println()
    }

    private fun dump(v: View, pad: String) {
        if (v.visibility != View.VISIBLE) return
        val id = name(v)?.let { "[$it] " } ?: ""
        val text = (v as? TextView)?.text?.toString()?.trim().orEmpty()
        when {
            v is Toolbar -> {
                out.println("${pad}${id}toolbar «${v.title ?: ""}»" + (v.subtitle?.let { " $it" } ?: ""))
                val items = (0 until v.menu.size()).map { v.menu.getItem(it) }.filter { it.isVisible }
                if (items.isNotEmpty()) out.println("$pad  menu: ${items.joinToString(" | ") { it.title }}")
                (0 until v.childCount).map { v.getChildAt(it) }.filter { name(it) != null }.forEach { dump(it, "$pad  ") }
            }
            v is TabLayout -> out.println("${pad}${id}tabs: " + (0 until v.tabCount).joinToString(" | ") { i ->
                val tab = v.getTabAt(i)!!
                "$i ${tab.text ?: tab.customView?.let { texts(it) } ?: ""}${if (tab.isSelected) " *" else ""}"
            })
            v is RecyclerView || v is AdapterView<*> -> {
                val g = v as ViewGroup
                val count = if (v is RecyclerView) v.adapter?.itemCount ?: 0 else (v as AdapterView<*>).count
                out.println("${pad}${id}list, $count rows:")
                for (i in 0 until g.childCount) {
                    val row = g.getChildAt(i)
                    val n = (v as? RecyclerView)?.getChildAdapterPosition(row) ?: (v as AdapterView<*>).getPositionForView(row)
                    if (row.visibility == View.VISIBLE) out.println("$pad  $n ▸ ${texts(row).ifEmpty { "(image)" }}")
                }
            }
            v is WebView -> out.println("$pad${id}web page: ${shadowOf(v).lastLoadedUrl ?: ""}")
            v is EditText -> out.println("$pad$id✎ \"$text\"" + (v.hint?.let { "  ($it)" } ?: ""))
            v is CompoundButton -> out.println("$pad$id${if (v.isChecked) "☑" else "☐"} $text")
            v is TextView && (v.isClickable || v is Button) ->
                out.println("$pad$id<$text>${if (v.isEnabled) "" else " (disabled)"}")
            v is TextView -> if (text.isNotEmpty()) out.println("$pad$id$text")
            v is ImageView -> if (id.isNotEmpty() && v.isClickable) out.println("$pad$id▸ (image)")
            v is ViewGroup -> {
                val children = (0 until v.childCount).map { v.getChildAt(it) }
                if (id.isNotEmpty() && v.isClickable && views(children).none { it is EditText || it is Button || it is ViewGroup && it.isClickable }) {
                    out.println("$pad$id▸ ${texts(v)}")
                } else children.forEach { dump(it, pad) }
            }
        }
    }

    /** The shown texts inside a view (a row, a tab, a tappable block), joined. */
    private fun texts(v: View): String = views(listOf(v)).mapNotNull {
        when (it) {
            is CompoundButton -> (if (it.isChecked) "☑ " else "☐ ") + it.text
            is TextView -> it.text.toString().trim().ifEmpty { it.hint?.let { h -> "($h)" } }
            else -> null
        }
    }.joinToString(" | ")

    /** Draws the top activity's window and, dimmed below them, the dialogs and popups over it. */
    private fun shot(file: File) {
        val ws = windows()
        val screen = ws[0]
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (w in ws.drop(1)) {
            // Every window over the screen gets the same fixed dim, popups included; Android dims
            // only behind windows flagged to dim, by their own amount.
            canvas.drawColor(0x99000000.toInt())
            val gravity = (w.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.CENTER
            val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> screen.height - w.height
                Gravity.TOP -> 0
                else -> (screen.height - w.height) / 2
            }
            canvas.save()
            // Windows are centred across and placed only by vertical gravity; horizontal gravity
            // and the x and y offsets of their layout params are ignored.
            canvas.translate(((screen.width - w.width) / 2).toFloat(), y.toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("  (saved ${file.absolutePath}, ${bitmap.width}x${bitmap.height})")
    }
}
