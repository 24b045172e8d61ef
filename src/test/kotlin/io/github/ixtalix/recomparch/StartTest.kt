/*
 * Launching the main activity must hand NativeLibrary the activity and the application, hand
 * UsbHid the application, and list the games by name without extension plus the build-all entry;
 * with no games and all permissions denied, it says there are none and requests them.
 */
package io.github.ixtalix.recomparch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startHandsThePartsTheirContextAndListsTheGames() {
        games("Tomb.iso", "Cave.wbfs")
        val main = start()
        assertSame(main, NativeLibrary.messageActivity)
        assertSame(app, NativeLibrary.gameContext)
        assertSame(app, UsbHid.context)
        val shown = texts(main.window.decorView).map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Cave", "Tomb", str(R.string.build_all))))
        // Each entry pairs the name with itself, tab-separated, in name order even though Tomb was
        // added first.
        assertEquals(listOf("Cave\tCave", "Tomb\tTomb"), NativeLibrary.listGames().toList())
    }

    @Test
    fun noGamesIsSaidAndMissingPermissionsAreAskedFor() {
        shadowOf(app).denyPermissions(*permissions)
        val main = start()
        assertTrue(texts(main.window.decorView).any { it.text == str(R.string.no_games) })
        assertEquals(permissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }
}
