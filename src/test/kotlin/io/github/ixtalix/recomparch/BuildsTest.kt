package io.github.ixtalix.recomparch

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BuildsTest : AppTest() {
    private lateinit var service: BuildService

    // The service the app asked for, started as the system does.
    private fun service(intent: Intent = shadowOf(app).nextStartedService) {
        service = Robolectric.buildService(BuildService::class.java, intent).create().startCommand(0, 1).get()
        idle()
    }

    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

    private fun build(game: String, main: MainActivity = start()) {
        main.tap(game)
        dialog()!!.choose(0)
        service()
    }

    @Test
    fun buildOneGame() {
        games("Tomb.iso")
        build("Tomb")
        val ongoing = notification(1)
        assertEquals("Building Tomb", ongoing.title())
        assertEquals("Translating (1 / 3)", ongoing.text())
        assertEquals(333, ongoing.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(str(R.string.cancel), ongoing.actions[0].title)
        assertTrue(BuildService.running)
        repeat(3) { poll() }
        assertEquals("Tomb is built", notification(2).title())
        assertEquals("Tomb is built and ready to play.", notification(2).text())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(BuildService.running)
    }

    @Test
    fun buildAllGamesThatAreNotBuilt() {
        games("Cave.iso", "Tomb.iso", "Moon.iso")
        File(files, "code").mkdirs()
        File(files, "code/Moon").writeText("built")
        val main = start()
        main.tap(str(R.string.build_all))
        service()
        assertEquals("Building Cave (1 of 2)", notification(1).title())
        repeat(3) { poll() }
        assertEquals("Building Tomb (2 of 2)", notification(1).title())
        repeat(3) { poll() }
        assertEquals(str(R.string.build_all_done), notification(2).title())
        assertEquals("2 games built.", notification(2).text())
        main.tap(str(R.string.build_all))
        assertEquals(str(R.string.build_all_none), dialog()!!.message())
    }

    @Test
    fun cancelFromTheNotificationFailsTheBuild() {
        games("Tomb.iso")
        build("Tomb")
        val cancel = shadowOf(notification(1).actions[0].actionIntent).savedIntent
        service.onStartCommand(cancel, 0, 2)
        poll()
        assertEquals("Tomb did not build", notification(2).title())
        assertEquals("The build was cancelled.", notification(2).text())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withoutTheKitTheBuildFailsWithTheReason() {
        games("Tomb.iso")
        val main = start()
        File(files, "kit_version.txt").delete()
        build("Tomb", main)
        assertEquals("Tomb did not build", notification(2).title())
        assertEquals("The build kit is not installed.", notification(2).text())
    }
}
