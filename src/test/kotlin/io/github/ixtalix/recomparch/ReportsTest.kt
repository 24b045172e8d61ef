package io.github.ixtalix.recomparch

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReportsTest : AppTest() {
    private val crash get() = File(files, "reports/crash-1")

    // A report the engine left after a crash, offered at the next start.
    private fun crashed() {
        crash.mkdirs()
        File(crash, "report.txt").writeText("Tomb\nSegfault in the renderer\nnull texture\n#0 draw\n#1 frame\n")
        File(crash, "log.txt").writeText("log")
        start()
        waitFor { dialog()?.title() == str(R.string.report_title_crash) }
    }

    @Test
    fun pendingReportIsOfferedOncePerLaunch() {
        crashed()
        val shown = dialog()!!.shown()
        for (part in listOf(str(R.string.report_intro, "Tomb"), "Segfault in the renderer", "null texture", "#0 draw\n#1 frame", str(R.string.report_files, "log.txt, report.txt")))
            assertTrue(part, shown.contains(part))
        val count = ShadowDialog.getShownDialogs().size
        start()
        Thread.sleep(200)
        idle()
        assertEquals(count, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun sendTakesTheNote() {
        crashed()
        texts(dialog()!!.window!!.decorView).filterIsInstance<EditText>().single().setText("froze at the gate")
        dialog()!!.press(BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == "Thank you, the report was sent." }
        assertEquals("froze at the gate", File(crash, "sent.txt").readText())
        assertEquals(0, NativeLibrary.reportsPending().size)
    }

    @Test
    fun dontSendRemovesAndLaterKeepsTheReport() {
        crashed()
        dialog()!!.press(BUTTON_NEUTRAL)
        assertEquals(1, NativeLibrary.reportsPending().size)
        dialog()!!.press(BUTTON_NEGATIVE)
        assertFalse(crash.exists())
    }

    @Test
    fun failedSendShowsTheReason() {
        crashed()
        crash.deleteRecursively()
        dialog()!!.press(BUTTON_POSITIVE)
        waitFor { dialog()?.message() == "There is no such report to send." }
    }

    @Test
    fun aFailureAfterRotatingShowsNoDialogOnTheGoneActivity() {
        crashed()
        crash.deleteRecursively()
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        launched.recreate()
        Thread.sleep(200)
        idle()
        assertEquals(str(R.string.report_sending), dialog()!!.message())
    }

    @Test
    fun reportThisGame() {
        games("Tomb.iso")
        val main = start()
        main.tap("Tomb")
        dialog()!!.choose(1)
        assertEquals(str(R.string.report_title_game), dialog()!!.title())
        assertTrue(dialog()!!.shown().contains(str(R.string.report_files, "paths.txt, report.txt")))
        Reports.reportGame(main, "Nowhere", files.path)
        assertEquals(str(R.string.report_cant_make), dialog()!!.message())
    }
}
