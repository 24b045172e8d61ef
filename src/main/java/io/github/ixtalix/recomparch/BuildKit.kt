package io.github.ixtalix.recomparch

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The build kit ships as an APK asset and is unpacked into the app's filesDir;
 * a stamp file records which kit version is installed.
 */
object BuildKit {
    private const val STAMP = "kit_version.txt"
    private const val ASSET = "buildkit.zip"

    // Top-level kit entries, wiped before unpacking.
    private val parts = listOf(
        "tools", "runtime", "recipes", "python", "toolchain", "shipped-shadercache",
    )

    // Whether the kit asset can be opened.
    fun inApk(context: Context): Boolean {
        return try {
            context.assets.open(ASSET).close(); true
        } catch (e: Exception) {
            false
        }
    }

    /** Stamp stored inside the kit asset, or "" if it cannot be read. */
    private fun apkStamp(context: Context): String = try {
        java.util.zip.ZipInputStream(context.assets.open(ASSET)).use { zin ->
            generateSequence { zin.nextEntry }.firstOrNull { it.name == STAMP }
                ?.let { zin.readBytes().decodeToString().trim() }
        } ?: ""
    } catch (e: Exception) {
        ""
    }

    fun upToDate(context: Context): Boolean {
        val local = File(context.filesDir, STAMP)
        return local.isFile && local.readText().trim() == apkStamp(context)
    }

    @Throws(IOException::class)
    fun unpack(context: Context, progress: (done: Int, total: Int) -> Unit) {
        val dest = context.filesDir
        File(dest, STAMP).delete() // a torn unpack must not count as installed
        for (p in parts) File(dest, p).deleteRecursively()

        // The zip is read twice: once to count entries for progress, then to extract.
        val total = java.util.zip.ZipInputStream(context.assets.open(ASSET)).use { zin ->
            generateSequence { zin.nextEntry }.count()
        }
        val root = dest.canonicalPath + File.separator
        java.util.zip.ZipInputStream(context.assets.open(ASSET).buffered(65536)).use { zin ->
            var n = 0
            generateSequence { zin.nextEntry }.forEach { e ->
                val out = File(dest, e.name)
                if (!out.canonicalPath.startsWith(root)) return@forEach // zip-slip
                if (e.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    // The stamp is written under a temp name and renamed only after
                    // everything else is extracted, so an interrupted unpack never
                    // looks up to date.
                    val target =
                        if (e.name == STAMP) File(dest, "$STAMP.new") else out
                    FileOutputStream(target).use { zin.copyTo(it) }
                }
                if (++n % 50 == 0) progress(n, total)
            }
        }
        File(dest, "$STAMP.new").renameTo(File(dest, STAMP))
        progress(total, total)
    }
}
