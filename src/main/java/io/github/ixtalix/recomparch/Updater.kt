/*
 * Checks the project's release list for a newer or rebuilt arm64 APK, offers it in a dialog,
 * downloads it while checking its size and SHA-256 digest, and hands the file to the package
 * installer. Network and hashing run on plain background threads, and every dialog is posted back
 * to the main looper after an alive() check. Control runs newest() to isNewer() to offer() to
 * download() to install(). When the unknown-sources grant is missing, install() stores the file in
 * pending, and resumePending() must be called later, on return from settings, to finish the
 * install.
 */
package io.github.ixtalix.recomparch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * App updates from the GitHub releases: the updater downloads the release's arm64
 * APK itself, checks its size and SHA-256 digest against the release metadata, and
 * hands it to the platform installer (FileProvider URI + ACTION_VIEW +
 * FLAG_GRANT_READ_URI_PERMISSION).
 *
 * A release counts as an update when its version is higher than the installed one,
 * or when it has the same version but its published APK digest differs from the
 * digest of the installed APK.
 *
 * [checkAtStart] runs once per launch, only when "check_updates = false" is not set,
 * and fails silently. [checkNow] runs the same query on demand and always reports
 * the result.
 */
object Updater {

    class Release(
        val version: String,      // release tag, leading "v" stripped
        val title: String,        // release title (name)
        val notes: String,        // notes of every release from this one down to the installed one, newest first
        val commit: String,       // tag target (target_commitish)
        val apkUrl: String,       // direct download URL of the arm64 APK asset
        val apkSize: Long,        // asset size in bytes (0 = unknown, size check skipped)
        val sha256: String,       // APK digest (hex, from the asset's "digest" field; "" = unknown)
    )

    /**
     * Only the first 15 entries of the list are fetched, so both the offered release and the notes
     * gathered by changesSince come from that window alone.
     */
    private const val RELEASES = "https://api.github.com/repos/example-owner/RecompArch/releases?per_page=15"

    /** A downloaded update waiting for the unknown-sources grant, for [resumePending]. */
    private var pending: File? = null

    /** Checked at most once per process, however many screen re-creations happen. */
    private var checkedThisLaunch = false

    /** The "check_updates" setting, read from the first element of [NativeLibrary.settingsOpen]. */
    private fun wanted(): Boolean =
        NativeLibrary.settingsOpen("")[0].lines().none { it.trim() == "check_updates = false" }

    /** Per-launch check in the background; offers an update only when one is found. */
    fun checkAtStart(activity: Activity) {
        // The flag is set before the thread runs, so a check that fails offline or stops at
        // wanted() is not retried until the process restarts.
        if (checkedThisLaunch) return
        checkedThisLaunch = true
        Thread {
            if (!wanted()) return@Thread
            val release = try {
                newest()
            } catch (e: Exception) {
                return@Thread  // no network, API rate limit: silent failure
            }
            if (release == null || !isNewer(activity, release)) return@Thread
            // Dialogs need the main thread, and the activity may have finished while the request
            // was in flight, so liveness is checked again inside the posted block.
            Handler(Looper.getMainLooper()).post {
                if (alive(activity)) offer(activity, release)
            }
        }.start()
    }

    /** Manual check. Always reports back, never remembers. */
    fun checkNow(activity: Activity) {
        // This path skips both the once-per-launch flag and the check_updates setting.
        Thread {
            val release = try {
                newest()
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    if (alive(activity)) {
                        message(activity, activity.getString(R.string.update_check_failed, e.message ?: e.toString()))
                    }
                }
                return@Thread
            }
            // isNewer may hash the whole installed APK, so it is evaluated here on the worker
            // thread rather than in the posted block.
            val offerable = release != null && isNewer(activity, release)
            Handler(Looper.getMainLooper()).post {
                if (!alive(activity)) return@post
                when {
                    offerable -> offer(activity, release)
                    else -> message(activity, activity.getString(R.string.update_none, BuildConfig.VERSION_NAME))
                }
            }
        }.start()
    }

    private fun alive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

    /**
     * Whether a release is worth offering: a higher version, or the same version
     * when this installation's own APK digest differs from the release's published
     * digest. A release without a full digest is never offered as a tie.
     */
    private fun isNewer(activity: Activity, r: Release): Boolean {
        // A lower remote version returns false, so a downgrade is never offered. A higher one
        // returns true without any digest work.
        val cmp = compare(r.version, BuildConfig.VERSION_NAME)
        if (cmp != 0) return cmp > 0
        // A SHA-256 hex digest has exactly 64 characters, so an empty or differently formatted
        // digest field rules out a same-version offer.
        if (r.sha256.length != 64) return false
        val mine = try {
            sha256(File(activity.applicationInfo.sourceDir))
        } catch (e: Exception) {
            return false  // unreadable sourceDir: never offer a tie
        }
        return !mine.equals(r.sha256, ignoreCase = true)
    }

    /**
     * Reads the file in 64 KiB chunks, so a large APK is never held in memory whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(64 * 1024).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form that isNewer
        // and download compare against.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Numeric dotted-version compare: 1.0.10 is newer than 1.0.9 (plain string
     * matching gets that wrong). Anything after a '-' is ignored, and parts that
     * are not numbers count as 0.
     */
    private fun compare(a: String, b: String): Int {
        // For example, "1.2-beta" becomes [1, 2] and "1.x" becomes [1, 0].
        val pa = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Missing parts count as 0, so "1.2" equals "1.2.0". Comparing "1.0.10" with "1.0.9"
            // gives 10 - 9 = 1 at the third part, so the result is 1.
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            // Only the sign is returned: -1, 0 or 1.
            if (d != 0) return d.compareTo(0)
        }
        return 0
    }

    /**
     * Newest non-draft release that carries an arm64 Android APK, or null. Its
     * notes collect the change notes of every release from that one down to the
     * installed build, so an update spanning several builds mentions all of them.
     */
    private fun newest(): Release? {
        // The system property recomparch.releases, when set, replaces the address.
        val conn = URL(System.getProperty("recomparch.releases") ?: RELEASES).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 20000
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        conn.setRequestProperty("User-Agent", "RecompArch-Android/${BuildConfig.VERSION_NAME}")
        val list = try {
            // The whole body is parsed as an array. A non-array reply, such as an error object,
            // throws here, and the callers treat that as a failed check.
            conn.inputStream.use { JSONArray(it.readBytes().decodeToString()) }
        } finally {
            conn.disconnect()
        }
        // The first qualifying entry in list order wins. Versions are not compared across entries
        // here.
        for (i in 0 until list.length()) {
            val release = list.getJSONObject(i)
            if (release.optBoolean("draft")) continue  // unpublished work: never offered
            val assets = release.optJSONArray("assets") ?: continue
            for (j in 0 until assets.length()) {
                val asset = assets.getJSONObject(j)
                val name = asset.text("name")
                if (!name.endsWith("-android-arm64.apk")) continue
                // A tag "v0.2.0" becomes "0.2.0", which is the form compare expects.
                val version = release.text("tag_name").removePrefix("v")
                return Release(
                    version = version,
                    title = release.text("name"),
                    notes = changesSince(list, version),
                    commit = release.text("target_commitish"),
                    apkUrl = asset.text("browser_download_url"),
                    apkSize = asset.optLong("size"),
                    sha256 = asset.text("digest").removePrefix("sha256:"),
                )
            }
        }
        return null
    }

    /**
     * Notes from the offered build down to the installed one, newest first. The
     * installed build's own notes count only when the offer is a rebuild of that
     * same version. A body with a "## New in <version>" heading is cut to that
     * section.
     */
    private fun changesSince(list: JSONArray, offered: String): String {
        val entries = mutableListOf<Pair<String, String>>()
        for (i in 0 until list.length()) {
            val release = list.getJSONObject(i)
            if (release.optBoolean("draft")) continue
            val version = release.text("tag_name").removePrefix("v")
            val installed = compare(version, BuildConfig.VERSION_NAME)
            // Keeps only versions from the installed one up to the offered one. For example, with
            // the installed build at 0.1.33 and an offer of 0.1.35, the entries 0.1.35 and 0.1.34
            // are kept and 0.1.32 is dropped.
            if (compare(version, offered) > 0 || installed < 0) continue
            // The installed build's own notes are history, unless the offer is a rebuild of it.
            if (installed == 0 && compare(offered, version) != 0) continue
            var notes = release.text("body")
            // With the heading present, the text runs from that heading up to, but not including,
            // the next "## " heading. Without it, the whole body is used.
            val newCut = notes.indexOf("## New in $version")
            if (newCut >= 0) {
                notes = notes.substring(newCut)
                val oldCut = notes.indexOf("\n## ", 1)
                if (oldCut >= 0) notes = notes.substring(0, oldCut)
            }
            if (notes.isNotBlank()) entries.add(version to notes.trim())
        }
        // Sorting by version puts the newest first whatever order the API returned.
        return entries.sortedWith { a, b -> compare(b.first, a.first) }
            .joinToString("\n\n") { it.second }
    }

    /**
     * Missing keys and JSON null both yield an empty string.
     */
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    /** Shows the offer; Download starts fetching the APK. */
    private fun offer(activity: Activity, r: Release) {
        // A same-version offer is titled as a rebuild rather than as a new version.
        val sameVersion = compare(r.version, BuildConfig.VERSION_NAME) == 0
        MaterialAlertDialogBuilder(activity)
            .setTitle(
                activity.getString(
                    if (sameVersion) R.string.update_rebuilt else R.string.update_available,
                    r.version,
                )
            )
            .setMessage(r.notes.take(3000).ifEmpty { r.title })
            .setPositiveButton(R.string.update_download) { _, _ -> download(activity, r) }
            .setNegativeButton(R.string.report_later, null)
            .show()
    }

    /**
     * Progress dialog while the APK streams down in one GET. Cancel stops the
     * download quietly; otherwise the APK is checked and handed to the installer.
     */
    private fun download(activity: Activity, r: Release) {
        val bar = LinearProgressIndicator(activity).apply {
            // The range 0 to 1000 lets the progress be set in tenths of a percent.
            max = 1000
            setPadding(60, 40, 60, 0)
        }
        // Shared between the Cancel button on the main thread and the download loop on the worker
        // thread.
        val cancelled = AtomicBoolean(false)
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_downloading, r.version))
            .setView(bar)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled.set(true) }
            .show()
        val handler = Handler(Looper.getMainLooper())
        Thread {
            var error: String?
            val apk = File(File(activity.cacheDir, "updates").also { it.mkdirs() }, "RecompArch-${r.version}.apk")
            try {
                val conn = URL(r.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 60000
                conn.setRequestProperty("User-Agent", "RecompArch-Android/${BuildConfig.VERSION_NAME}")
                var total = 0L
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Cancel is seen only between reads, so at most one more 64 KiB chunk is
                        // written after it.
                        while (!cancelled.get()) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            total += read
                            // For example, 5,000,000 bytes of a 20,000,000-byte asset gives 250, a
                            // quarter of the bar. With an unknown size the bar stays at 0.
                            if (r.apkSize > 0) handler.post { bar.progress = (total * 1000 / r.apkSize).toInt() }
                        }
                    }
                }
                conn.disconnect()
                val downloaded = digest.digest().joinToString("") { "%02x".format(it) }
                // A corrupt APK must never reach the installer: refuse anything
                // whose size or digest disagrees with the release metadata.
                error = when {
                    // An empty string means the dialog is dismissed and nothing is shown.
                    cancelled.get() -> ""  // aborted by the user, nothing to report
                    // The order is size mismatch first, then a missing digest, then a digest
                    // mismatch. Only null, when every check passes, leads to install.
                    r.apkSize > 0 && total != r.apkSize ->
                        activity.getString(R.string.update_incomplete)
                    r.sha256.length != 64 ->
                        activity.getString(R.string.update_unchecked)
                    !downloaded.equals(r.sha256, ignoreCase = true) ->
                        activity.getString(R.string.update_damaged)
                    else -> null
                }
            } catch (e: Exception) {
                // A network or file error reports its message through the same update_failed
                // dialog.
                error = e.message ?: e.toString()
            }
            handler.post {
                if (!alive(activity)) return@post
                dialog.dismiss()
                when {
                    // Null installs, a non-empty string is shown as the failure reason, and an
                    // empty string shows nothing.
                    error == null -> install(activity, apk)
                    error.isNotEmpty() -> message(activity, activity.getString(R.string.update_failed, error))
                }
            }
        }.start()
    }

    private fun install(activity: Activity, apk: File) {
        // Without the per-app grant, the installer intent would not be allowed to install the APK.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Installing needs the per-app unknown-sources grant. Returning from
            // settings, resumePending prompts the installer with the APK still in
            // cacheDir/updates.
            MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.update_allow)
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    )
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Stored so that resumePending can install the file later without downloading it
            // again.
            pending = apk
            return
        }
        // The authority must be one that a FileProvider is registered under, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Continues an install that waited on the unknown-sources grant. */
    fun resumePending(activity: Activity) {
        val apk = pending ?: return
        // pending is cleared only when the grant exists and the file is still there. Otherwise it
        // stays set for the next call.
        if (activity.packageManager.canRequestPackageInstalls() && apk.isFile) {
            pending = null
            install(activity, apk)
        }
    }

    /**
     * A single dialog with an OK button for status and error text. The caller must already be on
     * the main thread.
     */
    private fun message(activity: Activity, text: String) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
