/*
 * Bridges Kotlin and the native emulator library. One object loads the library once and declares
 * the native functions the app calls, and its plain Kotlin functions are @JvmStatic so native code
 * can call back into them as static methods. Callbacks from native code reach the UI through the
 * shared volatile messageActivity and gameContext fields, posting work with runOnUiThread. When
 * those fields are null, the callbacks fall back to a default answer or do nothing. The two HTTPS
 * helpers return loosely typed arrays, status first, and httpToFile reports each chunk back
 * through the native httpProgress, which can stop the transfer.
 */
package io.github.ixtalix.recomparch

import android.app.Activity
import android.content.Context
import android.view.Surface

/**
 * The C entry point into the emulator. Defined in C++ and exported from `librecomparch.so`.
 * A "external" declaration means that such function will be defined on the native side
 */
object NativeLibrary {
    /**
     * The object initializer runs on first access to NativeLibrary, so the library is loaded
     * before any external function is bound; if loading fails, the error surfaces at that first
     * access.
     */
    init {
        System.loadLibrary("recomparch")
    }

    // The video surface.
    @JvmStatic external fun surfaceChanged(surface: Surface?)
    @JvmStatic external fun surfaceDestroyed()

    // Runs the emulation's main loop with the given args. Blocks!
    @JvmStatic external fun runGame(args: Array<String>): Int

    @JvmStatic external fun listGames(): Array<String>
    @JvmStatic external fun touchLayout(releaseId: String): String
    @JvmStatic external fun importSave(source: String, wii: Boolean): String
    @JvmStatic external fun saveGames(): Array<String>
    @JvmStatic external fun importGameCode(source: String, codePath: String): String
    @JvmStatic external fun discInfo(imagePath: String): String
    @JvmStatic external fun mapKinds(): Array<String>
    @JvmStatic external fun mapDevices(): Array<String>
    @JvmStatic external fun setPad(
        index: Int,
        connected: Boolean,
        buttons: Int,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
        lt: Int,
        rt: Int,
    )
    @JvmStatic external fun setMotion(
        on: Boolean,
        ax: Float,
        ay: Float,
        az: Float,
        pitch: Float,
        yaw: Float,
        roll: Float,
    )
    @JvmStatic external fun setKey(vk: Int, down: Boolean)
    @JvmStatic external fun mapFocus(shown: Boolean)
    @JvmStatic external fun mapGet(kind: String, port: Int): Array<String>
    @JvmStatic external fun mapLoadProfile(kind: String, port: Int, name: String): Boolean
    @JvmStatic external fun mapSaveProfile(kind: String, port: Int, name: String): Boolean
    @JvmStatic external fun mapSetDevice(kind: String, port: Int, device: String)
    @JvmStatic external fun mapDefault(kind: String, port: Int)
    @JvmStatic external fun mapClear(kind: String, port: Int)
    @JvmStatic external fun mapSetBind(kind: String, port: Int, control: Int, text: String)
    @JvmStatic external fun mapSetSetting(kind: String, port: Int, key: String, value: Int)
    @JvmStatic external fun mapSetUsed(kind: String, port: Int, used: Boolean)
    @JvmStatic external fun mapDetectStart(
        kind: String,
        port: Int,
        control: Int,
        allDevices: Boolean,
        add: Boolean,
    )
    @JvmStatic external fun mapDetectPoll(kind: String, port: Int): String
    // Current values per control for the live readout.
    @JvmStatic external fun mapValues(kind: String, port: Int): FloatArray
    @JvmStatic external fun mapProfiles(kind: String): Array<String>
    @JvmStatic external fun gameCommand(cmd: String)
    @JvmStatic external fun setPointer(x: Float, y: Float, down: Boolean)
    @JvmStatic external fun gameStats(): String
    @JvmStatic external fun gamePaused(): Boolean
    @JvmStatic external fun gameOptions(): Array<String>
    // Per-game settings rows.
    @JvmStatic external fun settingsOpen(releaseId: String): Array<String>
    @JvmStatic external fun settingsSet(section: String, key: String, value: String)
    @JvmStatic external fun settingsReset(section: String, key: String)
    // Touch presets, in menu order.
    @JvmStatic external fun gamePresets(): Array<String>
    @JvmStatic external fun applyPreset(index: Int)
    @JvmStatic external fun postProcessShaders(): Array<String>
    @JvmStatic external fun setGameOption(index: Int, on: Boolean)
    @JvmStatic external fun geckoList(): Array<String>
    @JvmStatic external fun geckoSet(index: Int, on: Boolean): String
    @JvmStatic external fun geckoDownload(): Array<String>
    @JvmStatic external fun raAccount(): Array<String>
    @JvmStatic external fun raLogin(user: String, password: String): String
    @JvmStatic external fun raLogout()
    @JvmStatic external fun raSetEnabled(on: Boolean)
    // Per-game controls rows
    @JvmStatic external fun bindActions(releaseId: String): Array<String>?

    @JvmStatic external fun installDisc(imagePath: String): String
    @JvmStatic external fun installProgress(): LongArray
    @JvmStatic external fun setGraphicsMod(
        release: String, source: String, path: String, enabled: Boolean): Boolean
    @JvmStatic external fun graphicsMods(release: String): Array<String>
    @JvmStatic external fun setAppDir(dir: String)
    @JvmStatic external fun haveWiiKey(): Boolean
    @JvmStatic external fun setWiiKey(path: String): String
    @JvmStatic external fun setWiiKeyText(text: String): String
    @JvmStatic external fun buildAvailable(): String
    @JvmStatic external fun buildAllFind(): Array<String>
    @JvmStatic external fun buildAllStart(releaseIds: Array<String>): String
    @JvmStatic external fun buildStart(releaseId: String): String
    @JvmStatic external fun buildPoll(releaseId: String): Array<String>
    @JvmStatic external fun buildCancel()
    // Art file for a release id inside dataDir
    @JvmStatic external fun gameArt(releaseId: String, dataDir: String): String
    @JvmStatic external fun exportSaves(gameId: String, wii: Boolean, dest: String): String
    @JvmStatic external fun reportsPending(): Array<String>
    @JvmStatic external fun reportMakeGame(releaseId: String, dataDir: String): String
    @JvmStatic external fun reportDecline(dir: String)
    @JvmStatic external fun figureEmulated(skylander: Boolean): Boolean
    @JvmStatic external fun figureSetEmulated(skylander: Boolean, on: Boolean)
    @JvmStatic external fun figureNames(skylander: Boolean): Array<String>
    @JvmStatic external fun figureFiles(skylander: Boolean): Array<String>
    @JvmStatic external fun figureSlots(skylander: Boolean): Array<String>
    @JvmStatic external fun figureFolder(skylander: Boolean): String
    @JvmStatic external fun figureCreate(skylander: Boolean, index: Int): String
    @JvmStatic external fun reportSend(dir: String, note: String): Array<String>
    /**
     * Like bindActions, these mod calls may return null, and callers must check before reading
     * rows.
     */
    @JvmStatic external fun modsOpen(releaseId: String, dataDir: String): Array<out String>?
    @JvmStatic external fun modsInstallFile(path: String, name: String): Array<out String>?
    @JvmStatic external fun modsRetry(imagePath: String): Array<out String>?
    @JvmStatic external fun modsProgress(): LongArray
    @JvmStatic external fun modsSetEnabled(folder: String, on: Boolean)
    @JvmStatic external fun modsRemove(folder: String): String
    @JvmStatic external fun modsMove(folder: String, by: Int)
    @JvmStatic external fun modsCancel()
    @JvmStatic external fun modsRetryCancel()
    @JvmStatic external fun setBuildEnv(nativeDir: String, cacheDir: String)
    @JvmStatic external fun gbList(): Array<String>
    @JvmStatic external fun gbDetails(id: Long): Array<String>
    @JvmStatic external fun gbInstall(modId: Long, fileId: Long): Array<String>
    @JvmStatic external fun gbaHasBios(): Boolean
    @JvmStatic external fun gbaImportBios(source: String): String
    @JvmStatic external fun gbaImportRom(source: String, name: String): String
    @JvmStatic external fun installCancel()

    @JvmStatic external fun gameSelect(releaseId: String): String

    // Shows a dialog for native code and blocks the calling thread until it is answered.
    // buttons: 0 ok, 1 ok-cancel, otherwise yes-no-cancel; returns 0 for ok, 1 for cancel,
    // 2 for yes, 3 for no.
    @JvmStatic
    @Throws(InterruptedException::class)
    fun showMessage(title: String, text: String, buttons: Int, icon: Int): Int {
        // Reads the volatile field once into a local, so a concurrent change cannot swap the
        // activity between the null check and the dialog.
        val activity = messageActivity
        // With no activity to host a dialog, this answers at once: 0 (ok) for an ok-only box,
        // otherwise 1 (cancel).
        if (activity == null) return if (buttons == 0) 0 else 1
        // Starts at the same default, so a skipped dialog still yields ok or cancel.
        var answer = if (buttons == 0) 0 else 1
        // The latch hands the answer from the UI thread back to this caller, and countDown before
        // await returns makes the UI thread's write to answer visible here.
        val done = java.util.concurrent.CountDownLatch(1)
        activity.runOnUiThread {
            val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
            // A buttons value of 0 gives a single ok button and 1 adds cancel; any other value,
            // such as 2 or -1, gives yes, no, and cancel as the neutral button.
            when {
                buttons == 0 ->
                    builder.setPositiveButton(android.R.string.ok) { _, _ -> answer = 0 }
                buttons == 1 ->
                    builder.setPositiveButton(android.R.string.ok) { _, _ -> answer = 0 }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> answer = 1 }
                else ->
                    builder.setPositiveButton(R.string.yes) { _, _ -> answer = 2 }
                        .setNegativeButton(R.string.no) { _, _ -> answer = 3 }
                        .setNeutralButton(android.R.string.cancel) { _, _ -> answer = 1 }
            }
            // A button click sets answer and then dismisses the dialog, so counting down here
            // releases the caller only after answer holds the choice; setCancelable(false) keeps
            // back presses and outside taps from closing it without a button.
            builder.setOnDismissListener { done.countDown() }
            // No dialog over a finishing activity; the default answer stands.
            if (activity.isFinishing) {
                done.countDown()
                return@runOnUiThread
            }
            builder.show()
        }
        // Don't wait forever
        done.await(1, java.util.concurrent.TimeUnit.HOURS)
        return answer
    }

    @JvmStatic external fun gameIsWii(): Boolean
    @JvmStatic external fun gameFrames(): Int

    // Download progress; a false return cancels
    @JvmStatic external fun httpProgress(progress: Long, done: Long, total: Long): Boolean
    // HTTPS request, following redirects only for GET: returns {status, body, error} with
    // status 0 and the reason in error when nothing answered
    @JvmStatic
    fun httpRequest(
        method: String,
        url: String,
        headers: Array<String>,
        body: ByteArray?,
        maxBytes: Long,
        range: String,
    ): Array<Any?> {
        if (!url.startsWith("https://"))
            return arrayOf(0, null, "only https addresses")
        var connection: java.net.HttpURLConnection? = null
        return try {
            connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            // Allows ten seconds to connect and sixty seconds between reads.
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.requestMethod = method
            // For methods other than GET, a 3xx status and its body come back to the caller as
            // they are.
            connection.instanceFollowRedirects = method == "GET"
            // Each header is "Name: value", split at the first colon and trimmed; "Accept: a:b"
            // gives name Accept and value "a:b", while a string with no colon or a leading colon
            // is skipped.
            for (header in headers) {
                val colon = header.indexOf(':')
                if (colon > 0)
                    connection.setRequestProperty(
                        header.substring(0, colon).trim(),
                        header.substring(colon + 1).trim())
            }
            // range holds only the part after "bytes=", so "0-99" becomes the header value
            // "bytes=0-99"; an empty string sends no Range header.
            if (range.isNotEmpty())
                connection.setRequestProperty("Range", "bytes=" + range)
            if (body != null) {
                connection.doOutput = true
                // Fixed-length mode sends the exact byte count, and the whole body is written
                // before responseCode is read.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode performs the request and follows any allowed redirects.
            val status = connection.responseCode
            // Refuse an answer that came after a redirect off https
            if (connection.url.protocol != "https")
                return arrayOf(status, null, "redirected away from https")
            // For a non-2xx status the error body is read instead; errorStream can be null, and
            // then the body comes back as an empty array rather than null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val out = java.io.ByteArrayOutputStream()
            stream?.use {
                val chunk = ByteArray(1 shl 16)
                var n = it.read(chunk)
                while (n >= 0) {
                    out.write(chunk, 0, n)
                    // The limit is checked after each chunk of up to 64 KiB, so a body of exactly
                    // maxBytes passes while one byte more fails; with maxBytes 0, any nonempty
                    // body fails.
                    if (out.size() > maxBytes)
                        // Because use is inline, this return leaves the whole function; use still
                        // closes the stream and finally still disconnects.
                        return arrayOf(status, null, "the answer is too big")
                    n = it.read(chunk)
                }
            }
            // Returns status as an Int, the body as a ByteArray and a null error; non-2xx statuses
            // also land here with their error body, so callers must check status.
            arrayOf(status, out.toByteArray(), null)
        } catch (e: Exception) {
            // Any exception, including a malformed url or a timeout, becomes status 0; the message
            // names only the host, meaning the text between "://" and the next '/'.
            arrayOf(0, null, "cannot reach " + url.substringAfter("://").substringBefore('/') +
                " (" + (e.message ?: e.javaClass.simpleName) + ")")
        } finally {
            // Runs on every exit, including the early returns from inside the read loop.
            connection?.disconnect()
        }
    }

    // Same request, but the body streams into path: {status, error} with error "cancelled"
    // when the progress callback aborted it
    @JvmStatic
    fun httpToFile(
        url: String,
        headers: Array<String>,
        maxBytes: Long,
        range: String,
        path: String,
        progress: Long,
    ): Array<Any?> {
        // The same https prefix rule applies here, but results have two elements: status and error
        // text.
        if (!url.startsWith("https://"))
            return arrayOf(0, "only https addresses")
        var connection: java.net.HttpURLConnection? = null
        return try {
            // No requestMethod is set, so this uses HttpURLConnection's default of GET, and
            // redirects follow the connection's default setting.
            connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            for (header in headers) {
                val colon = header.indexOf(':')
                if (colon > 0)
                    connection.setRequestProperty(
                        header.substring(0, colon).trim(),
                        header.substring(colon + 1).trim())
            }
            if (range.isNotEmpty())
                connection.setRequestProperty("Range", "bytes=" + range)
            val status = connection.responseCode
            if (connection.url.protocol != "https")
                return arrayOf(status, "redirected away from https")
            if (status !in 200..299)
                // A non-2xx status returns a null error with nothing written, so callers tell this
                // failure apart by the status alone.
                return arrayOf(status, null)
            // The content length is -1 when the server sends none, and that value goes to
            // httpProgress unchanged.
            val total = connection.contentLengthLong
            var done = 0L
            // The file at path is created or truncated only once a 2xx answer has arrived.
            connection.inputStream.use { input ->
                java.io.FileOutputStream(java.io.File(path)).use { output ->
                    val chunk = ByteArray(1 shl 16)
                    var n = input.read(chunk)
                    while (n >= 0) {
                        output.write(chunk, 0, n)
                        // done counts the bytes written so far and is compared with maxBytes after
                        // each write, as in httpRequest.
                        done += n
                        if (done > maxBytes) return arrayOf(status, "the answer is too big")
                        // A false from the progress callback means the user cancelled
                        if (!httpProgress(progress, done, total))
                            return arrayOf(status, "cancelled")
                        n = input.read(chunk)
                    }
                }
            }
            arrayOf(status, null)
        } catch (e: Exception) {
            // Any exception yields status 0 and a message naming only the host, built the same way
            // as in httpRequest.
            arrayOf(0, "cannot reach " + url.substringAfter("://").substringBefore('/') +
                " (" + (e.message ?: e.javaClass.simpleName) + ")")
        } finally {
            connection?.disconnect()
        }
    }

    // USB HID pass-through, handled by UsbHid
    @JvmStatic fun usbList(vendor: Int, product: Int): Array<String> = UsbHid.list(vendor, product)
    @JvmStatic fun usbOpen(path: String): Int = UsbHid.open(path)
    @JvmStatic fun usbClose(handle: Int) = UsbHid.close(handle)
    @JvmStatic fun usbRead(handle: Int, buf: ByteArray, timeoutMs: Int): Int =
        UsbHid.read(handle, buf, timeoutMs)
    @JvmStatic fun usbWrite(handle: Int, buf: ByteArray, len: Int): Boolean =
        UsbHid.write(handle, buf, len)

    // Forwards rumble to the active gamepad on the UI thread
    @JvmStatic
    fun padRumble(index: Int, strength: Int) {
        // Returns silently when no gamepad is active; the rumble is posted only when
        // messageActivity is set, and it goes to the pad captured now, not to whichever is active
        // when the UI thread runs it.
        val pad = GamepadInput.active ?: return
        messageActivity?.runOnUiThread { pad.rumble(index, strength) }
    }

    /**
     * Volatile, so a value written on one thread is seen by native callbacks running on others;
     * null turns off the callbacks that need it.
     */
    @Volatile
    var gameContext: Context? = null
    /**
     * messageActivity both hosts dialogs and is the only route onto the UI thread for toasts and
     * rumble.
     */
    @Volatile
    var messageActivity: Activity? = null

    // Saves one screenshot as Pictures/RecompArch/... in the shared gallery and toasts the
    // outcome
    @JvmStatic
    fun screenshotSaved(path: String) {
        // Without gameContext, nothing is saved and no toast appears.
        val game = gameContext ?: return
        val file = java.io.File(path)
        var stored = false
        try {
            // These ContentValues describe the new gallery entry: the file's own name, the PNG
            // type and the Pictures/RecompArch folder.
            val values = android.content.ContentValues()
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, file.name)
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
            values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RecompArch")
            val resolver = game.contentResolver
            // insert returns null when the entry cannot be made, which leaves stored false.
            val item = resolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (item != null) {
                val stream = resolver.openOutputStream(item)
                if (stream != null) {
                    stream.use { out ->
                        java.io.FileInputStream(file).use { it.copyTo(out) }
                    }
                    // stored becomes true only after the full copy; an exception during the copy
                    // skips this line, and use still closes both streams.
                    stored = true
                }
            }
        } catch (e: Exception) {
            // stored stays false and the failure is toasted
        }
        // The toast uses gameContext but needs messageActivity to reach the UI thread, so if
        // messageActivity is null the outcome is not shown.
        messageActivity?.runOnUiThread {
            android.widget.Toast.makeText(game,
                if (stored) R.string.screenshot_saved else R.string.screenshot_failed,
                android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Short announcements from native code, shown as a toast
    @JvmStatic
    fun notice(title: String, text: String) {
        // An activity is needed both for the UI thread and as the toast's context; without one,
        // the notice is dropped.
        val activity = messageActivity ?: return
        activity.runOnUiThread {
            // Shows title and text on two lines for the long toast duration.
            android.widget.Toast.makeText(activity,
                title + "\n" + text, android.widget.Toast.LENGTH_LONG).show()
        }
    }

    // Turns ARGB pixels into an ARGB_8888 bitmap and writes it as PNG
    @JvmStatic
    fun savePng(path: String, width: Int, height: Int, argb: IntArray): Boolean = try {
        // argb must hold at least width*height values in row order; for example, width 4 and
        // height 2 read the first 8 ints. Too few values, or a zero or negative size, throw and
        // yield false.
        val bitmap = android.graphics.Bitmap.createBitmap(
            argb, width, height, android.graphics.Bitmap.Config.ARGB_8888)
        // compress's own result is returned, so false covers both a refused encode and an
        // exception; the quality of 100 does not matter for lossless PNG.
        java.io.FileOutputStream(java.io.File(path))
            .use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Exception) {
        false
    }

}
