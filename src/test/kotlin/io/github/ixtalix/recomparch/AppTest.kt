package io.github.ixtalix.recomparch

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.HttpsFileServer

/** Starts the app as a user does: each test is a fresh launch, with the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val files: File get() = app.filesDir

    // A new process: the once-per-launch offers are due again.
    fun newLaunch() {
        for (flag in listOf(Reports::class.java to "askedThisLaunch", Updater::class.java to "checkedThisLaunch"))
            flag.first.getDeclaredField(flag.second).apply { isAccessible = true }.setBoolean(null, false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Before
    fun launch() {
        newLaunch()
        web.listFiles()!!.forEach { it.delete() }
        File(web, "releases.json").writeText("[]")
        System.setProperty("recomparch.releases", server.url("releases.json"))
        File(files, "kit_version.txt").writeText("placeholder-1\n")  // the kit in the APK
        shadowOf(app).grantPermissions(*permissions)
    }

    fun games(vararg names: String) = names.forEach { File(files, "games/$it").apply { parentFile!!.mkdirs() }.writeText("disc") }

    lateinit var launched: ActivityController<MainActivity>

    fun start(): MainActivity {
        launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return launched.get()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    // Lets background threads finish and post their work to the main thread.
    fun waitFor(what: () -> Boolean) {
        repeat(500) { idle(); if (what()) return; Thread.sleep(10) }
        fail("timed out")
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text.toString()
    fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
    fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    fun AlertDialog.choose(item: Int) { listView.performItemClick(null, item, 0); idle() }
    fun AlertDialog.shown() = texts(window!!.decorView).joinToString("\n") { it.text }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    fun texts(view: View) = views(view).filterIsInstance<TextView>()

    fun MainActivity.tap(text: String) {
        texts(window.decorView).first { it.text.toString() == text }.performClick()
        idle()
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    companion object {
        val permissions = arrayOf(POST_NOTIFICATIONS, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val web: File = Files.createTempDirectory("web").toFile()
        val server = HttpsFileServer(web)
    }
}
