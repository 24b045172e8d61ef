package io.github.ixtalix.recomparch

import java.io.File
import org.junit.Test

/** The start command (see README): a first start of MainActivity, printing what it shows. */
class AppStart : AppTest() {
    @Test
    fun firstStart() {
        File(files, "kit_version.txt").delete()
        val main = start()
        waitFor { BuildKit.upToDate(app) }
        Thread.sleep(200)
        idle()
        println(texts(main.window.decorView).joinToString("\n", "MainActivity shows:\n") { "  " + it.text })
        dialog()?.takeIf { it.isShowing }?.let { println("Dialog: " + it.shown()) }
    }
}
