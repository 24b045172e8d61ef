package io.github.ixtalix.recomparch

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class KitAndSettingsTest : AppTest() {
    private fun file(path: String, text: String = "x") = File(files, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun startInstallsTheKitOnceAndKeepsWhatIsNotKit() {
        File(files, "kit_version.txt").delete()
        val stale = file("toolchain/old.bin")
        val save = file("saves/tomb.sav")
        start()
        waitFor { BuildKit.upToDate(app) && ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals(str(R.string.unpacking_kit), (ShadowDialog.getShownDialogs()[0] as androidx.appcompat.app.AlertDialog).title())
        assertFalse(stale.exists())
        assertTrue(save.exists())
        for (part in listOf("tools", "runtime", "recipes", "python", "toolchain", "shipped-shadercache"))
            assertTrue(part, File(files, part).isDirectory)
        val mine = file("tools/mine")
        start()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(mine.exists())
    }

    @Test
    fun unpackProgressEndsAtTotal() {
        val seen = mutableListOf<Pair<Int, Int>>()
        BuildKit.unpack(app) { done, total -> seen += done to total }
        assertEquals(7 to 7, seen.last())
    }

    @Test
    fun settingsKeepWhatIsSet() {
        assertEquals("auto", AppSettings.touchControls(app))
        assertEquals(100, AppSettings.touchScale(app))
        assertEquals(100, AppSettings.touchOpacity(app))
        assertFalse(AppSettings.motion(app))
        assertTrue(AppSettings.haptics(app))
        assertEquals("", AppSettings.btAddress(app))

        val wide = mapOf("a" to (0.5f to 0.25f), "start" to (1f to 2f))
        AppSettings.setTouchPositions(app, "wide", wide)
        assertEquals(wide, AppSettings.touchPositions(app, "wide"))
        assertEquals(emptyMap<String, Pair<Float, Float>>(), AppSettings.touchPositions(app, "tall"))
        AppSettings.setTouchLayoutFor(app, "RZDE01", "wide")
        assertEquals("wide", AppSettings.touchLayoutFor(app, "RZDE01"))
        assertEquals("", AppSettings.touchLayoutFor(app, "GZLE01"))
        AppSettings.setBtAddress(app, "00:11:22:33:44:55")
        assertEquals("00:11:22:33:44:55", AppSettings.btAddress(app))

        val store = AppSettings.Store(app)
        AppSettings.setInt(app, AppSettings.TOUCH_SCALE, 80)
        assertEquals(80, store.getInt(AppSettings.TOUCH_SCALE, 0))
        store.putBoolean(AppSettings.MOTION, true)
        assertTrue(AppSettings.motion(app))
        store.putString(AppSettings.TOUCH_CONTROLS, "on")
        assertEquals("on", AppSettings.touchControls(app))
        store.putInt(AppSettings.TOUCH_OPACITY, 40)
        assertEquals(40, AppSettings.touchOpacity(app))
    }
}
