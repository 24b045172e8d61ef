/*
 * Runs the update check against a release list and APK served from the web folder over the local
 * HTTPS server, with 0.1.33 installed. release builds one list entry, serve writes the list and
 * the APK, and check taps the menu item and waits for a new dialog. The tests then follow the
 * offer, progress, grant, install and failure dialogs.
 */
package io.github.ixtalix.recomparch

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdaterTest : AppTest() {
    /**
     * Counts 0 to 250 over and over, so a dropped or shifted byte fails the array comparison.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val installs get() = shadowOf(app.packageManager)

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Size and digest default to the served APK, so overriding either one makes its download fail
     * a check.
     */
    private fun release(version: String, body: String, size: Int = apk.size, digest: String = sha(apk), draft: Boolean = false) =
        JSONObject().put("tag_name", "v$version").put("name", "RecompArch $version").put("body", body).put("draft", draft)
            .put("assets", JSONArray().put(JSONObject().put("name", "RecompArch-$version-android-arm64.apk")
                .put("browser_download_url", server.url("app.apk")).put("size", size).put("digest", "sha256:$digest")))

    private fun serve(vararg releases: JSONObject) {
        File(web, "releases.json").writeText(JSONArray(releases.toList()).toString())
        File(web, "app.apk").writeBytes(apk)
    }

    // "Check for updates", with the start check turned off so that only this one answers.
    private fun check(main: MainActivity? = null): MainActivity {
        File(files, "settings.toml").writeText("check_updates = false\n")
        // Remembering the dialog open now lets waitFor end only when this check puts up a
        // different one.
        val shown = dialog()
        return (main ?: start()).also { it.tap(str(R.string.update_check)); waitFor { dialog() != shown } }
    }

    @Test
    fun offerDownloadAndInstall() {
        // The draft 0.1.36 is skipped and 0.1.33 is installed, so 0.1.35 is offered with the notes
        // of 0.1.35 and 0.1.34 joined by a blank line, and the 0.1.35 text from its Older heading
        // on is dropped.
        serve(release("0.1.36", "draft", draft = true), release("0.1.35", "## New in 0.1.35\nFaster builds\n## Older\nold"),
            release("0.1.34", "Fixed pairing"), release("0.1.33", "Installed"))
        installs.setCanRequestPackageInstalls(true)
        check()
        assertEquals(str(R.string.update_available, "0.1.35"), dialog()!!.title())
        assertEquals("## New in 0.1.35\nFaster builds\n\nFixed pairing", dialog()!!.message())
        dialog()!!.press(BUTTON_POSITIVE)
        val progress = dialog()!!
        assertEquals(str(R.string.update_downloading, "0.1.35"), progress.title())
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // A complete download leaves the single progress bar at 1000.
        assertEquals(1000, views(progress.window!!.decorView).filterIsInstance<LinearProgressIndicator>().single().progress)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://io.github.ixtalix.recomparch.files", install.data.toString().substringBeforeLast("/updates"))
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun withoutTheGrantTheInstallWaitsForIt() {
        serve(release("0.1.35", "Faster builds"))
        // Without the grant, confirming asks for it first; pausing and resuming stands for the
        // user coming back from settings, and only then, with the grant given, does the install
        // start.
        installs.setCanRequestPackageInstalls(false)
        check()
        dialog()!!.press(BUTTON_POSITIVE)
        waitFor { dialog()?.message() == str(R.string.update_allow) }
        dialog()!!.press(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        launched.pause()
        installs.setCanRequestPackageInstalls(true)
        launched.resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun damagedOrShortDownloadsAreNotInstalled() {
        installs.setCanRequestPackageInstalls(true)
        // A digest of one byte never matches the APK, so the download counts as damaged; the next
        // release claims one byte more than is served, so it counts as incomplete.
        serve(release("0.1.35", "x", digest = sha(byteArrayOf(1))))
        val main = check()
        dialog()!!.press(BUTTON_POSITIVE)
        waitFor { dialog()?.message() == str(R.string.update_failed, str(R.string.update_damaged)) }
        serve(release("0.1.35", "x", size = apk.size + 1))
        check(main)
        dialog()!!.press(BUTTON_POSITIVE)
        waitFor { dialog()?.message() == str(R.string.update_failed, str(R.string.update_incomplete)) }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noNewerReleaseOrNoAnswerIsSaid() {
        serve(release("0.1.32", "old"))
        val main = check()
        assertEquals(str(R.string.update_none, "0.1.33"), dialog()!!.message())
        // Nothing answers on port 1, so the check fails; formatting with an empty argument gives
        // the text before the error detail.
        System.setProperty("recomparch.releases", "https://localhost:1/releases.json")
        check(main)
        assertTrue(dialog()!!.message().startsWith(str(R.string.update_check_failed, "")))
    }

    @Test
    fun sameVersionIsOfferedOnlyAsAnotherBuild() {
        // The installed APK gets the served bytes, so for the same version a matching digest means
        // nothing new, another digest means a rebuilt build, and an empty digest is not offered.
        app.applicationInfo.sourceDir = File(files, "installed.apk").apply { writeBytes(apk) }.path
        serve(release("0.1.33", "## New in 0.1.33\nRebuilt"))
        val main = check()
        assertEquals(str(R.string.update_none, "0.1.33"), dialog()!!.message())
        serve(release("0.1.33", "## New in 0.1.33\nRebuilt", digest = sha(byteArrayOf(1))))
        check(main)
        assertEquals(str(R.string.update_rebuilt, "0.1.33"), dialog()!!.title())
        assertEquals("## New in 0.1.33\nRebuilt", dialog()!!.message())
        serve(release("0.1.33", "Rebuilt", digest = ""))
        check(main)
        assertEquals(str(R.string.update_none, "0.1.33"), dialog()!!.message())
    }

    @Test
    fun startCheckOffersUnlessTurnedOff() {
        serve(release("0.1.35", "Faster builds"))
        File(files, "settings.toml").writeText("check_updates = false\n")
        start()
        // Half a second and a drained looper give a start check time to answer before the test
        // asserts that no dialog came.
        Thread.sleep(500)
        idle()
        assertNull(dialog())
        File(files, "settings.toml").delete()
        newLaunch()
        start()
        waitFor { dialog()?.title() == str(R.string.update_available, "0.1.35") }
    }
}
