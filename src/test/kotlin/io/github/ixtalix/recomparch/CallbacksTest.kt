package io.github.ixtalix.recomparch

import android.content.ContentUris
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.BitmapFactory
import android.hardware.input.IInputManager
import android.hardware.input.InputManagerGlobal
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.provider.MediaStore.Images.Media
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The engine's calls into the app, made as the engine makes them. */
class CallbacksTest : AppTest() {
    @Test
    fun showMessageAnswersWithTheButtonPressed() {
        start()
        val ok = str(android.R.string.ok)
        val cancel = str(android.R.string.cancel)
        for ((buttons, labels, press, answer) in listOf(
            listOf(0, listOf(ok), BUTTON_POSITIVE, 0),
            listOf(1, listOf(ok, cancel), BUTTON_NEGATIVE, 1),
            listOf(2, listOf(str(R.string.yes), str(R.string.no), cancel), BUTTON_POSITIVE, 2),
            listOf(-1, listOf(str(R.string.yes), str(R.string.no), cancel), BUTTON_NEGATIVE, 3),
            listOf(2, listOf(str(R.string.yes), str(R.string.no), cancel), BUTTON_NEUTRAL, 1),
        )) {
            val shown = dialog()
            val reply = FutureTask { NativeLibrary.showMessage("Disc", "Swap the disc", buttons as Int, 0) }
            Thread(reply).start()
            waitFor { dialog() != shown }
            val box = dialog()!!
            assertEquals("Disc", box.title())
            assertEquals("Swap the disc", box.message())
            assertEquals(labels, listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL).map { box.getButton(it) }
                .filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
            box.press(press as Int)
            assertEquals(answer, reply.get(5, SECONDS))
        }
        launched.pause().stop().destroy()
        assertNull(NativeLibrary.messageActivity)
        assertEquals(0, NativeLibrary.showMessage("Disc", "Swap", 0, 0))
        assertEquals(1, NativeLibrary.showMessage("Disc", "Swap", 2, 0))
    }

    @Test
    fun noticeToastsOnlyWithAnActivity() {
        start()
        NativeLibrary.notice("Saved", "Slot 1")
        idle()
        assertEquals("Saved\nSlot 1", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        launched.pause().stop().destroy()
        NativeLibrary.notice("Saved", "Slot 2")
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun screenshotsGoToTheGallery() {
        start()
        val png = File(files, "shot.png").path
        val pixels = IntArray(6) { 0xFF000000.toInt() or (it * 40 shl 8) or it }
        assertTrue(NativeLibrary.savePng(png, 3, 2, pixels))
        val read = IntArray(6)
        BitmapFactory.decodeFile(png).getPixels(read, 0, 3, 0, 0, 3, 2)
        assertArrayEquals(pixels, read)
        assertFalse(NativeLibrary.savePng(File(files, "bad.png").path, 0, 2, pixels))

        val gallery = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1), gallery)
        NativeLibrary.screenshotSaved(png)
        idle()
        val entry = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("Pictures/RecompArch", entry.getAsString(Media.RELATIVE_PATH))
        assertEquals("image/png", entry.getAsString(Media.MIME_TYPE))
        assertEquals("shot.png", entry.getAsString(Media.DISPLAY_NAME))
        assertArrayEquals(File(png).readBytes(), gallery.toByteArray())
        assertEquals(str(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast())
        NativeLibrary.screenshotSaved(File(files, "gone.png").path)
        idle()
        assertEquals(str(R.string.screenshot_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun httpsRequestsAndDownloads() {
        start()
        File(web, "data.bin").writeText("0123456789")
        val url = server.url("data.bin")
        fun get(url: String, max: Long = 100, range: String = "", method: String = "GET") =
            NativeLibrary.httpRequest(method, url, arrayOf("Accept: */*", "bad"), null, max, range)
        val whole = get(url)
        assertEquals(200, whole[0])
        assertEquals("0123456789", String(whole[1] as ByteArray))
        assertNull(whole[2])
        val part = get(url, range = "2-4")
        assertEquals(206, part[0])
        assertEquals("234", String(part[1] as ByteArray))
        assertEquals(200, get(url, method = "HEAD")[0])
        assertEquals(listOf(200, null, "the answer is too big"), get(url, max = 9).toList())
        assertEquals(404, get(server.url("none"))[0])
        assertEquals(listOf(0, null, "only https addresses"), get("http://localhost/data.bin").toList())
        val down = get("https://localhost:1/data.bin")
        assertEquals(0, down[0])
        assertTrue(down[2].toString().startsWith("cannot reach localhost:1 ("))

        val copy = File(files, "copy.bin")
        assertEquals(listOf(200, null), NativeLibrary.httpToFile(url, arrayOf(), 100, "", copy.path, 7).toList())
        assertEquals("0123456789", copy.readText())
        assertEquals("7 10 10", File(files, "http_progress.txt").readText().trim())
        assertEquals(listOf(200, "the answer is too big"), NativeLibrary.httpToFile(url, arrayOf(), 5, "", copy.path, 7).toList())
        assertEquals(listOf(404, null), NativeLibrary.httpToFile(server.url("none"), arrayOf(), 100, "", copy.path, 7).toList())
    }

    private fun usbDevice(name: String, product: Int, vararg endpoints: UsbEndpoint): UsbDevice {
        val hid = UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0).apply { setEndpoints(endpoints) }
        val other = UsbInterface(1, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply { setEndpoints(arrayOf()) }
        val config = UsbConfiguration(1, "config", 0, 100).apply { setInterfaces(arrayOf(hid, other)) }
        val serial = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, _, _ -> "1" }
        return UsbDevice.Builder(name, 0x057E, product, 0, 0, 0, "Nintendo", "Pad", "1", arrayOf(config), "1",
            false, false, false, false, false).build(serial as IUsbSerialReader)
    }

    @Suppress("UNCHECKED_CAST")
    private fun usbConnection(device: String) =
        (ReflectionHelpers.getField<Any>(UsbHid, "connections") as Map<String, Pair<UsbDeviceConnection, Int>>)[device]?.first

    @Test
    fun usbHidPassThrough() {
        start()
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val interrupt = UsbConstants.USB_ENDPOINT_XFER_INT
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", UsbHid.GC_ADAPTER, UsbEndpoint(0x81, interrupt, 64, 1), UsbEndpoint(0x02, interrupt, 64, 1)), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbHid.WII_REMOTE, UsbEndpoint(0x81, interrupt, 64, 1)), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", UsbHid.WII_REMOTE), false)
        assertEquals(listOf("usb:/dev/bus/usb/001/003#0\t1406\t774\tPad (1)"), NativeLibrary.usbList(0x057E, UsbHid.WII_REMOTE).toList())
        assertEquals(2, NativeLibrary.usbList(0, 0).size)
        assertEquals(setOf("/dev/bus/usb/001/004"), ReflectionHelpers.getField<Set<String>>(UsbHid, "asked"))
        assertEquals(-1, NativeLibrary.usbOpen("usb:/dev/bus/usb/001/004#0"))
        assertEquals(-1, NativeLibrary.usbOpen("usb:/dev/bus/usb/001/002#7"))

        val adapter = NativeLibrary.usbOpen("usb:/dev/bus/usb/001/002#0")
        assertTrue(NativeLibrary.usbWrite(adapter, byteArrayOf(0x13, 1), 2))
        val sent = ByteArray(2)
        shadowOf(usbConnection("/dev/bus/usb/001/002")).readOutgoingData(sent)
        assertArrayEquals(byteArrayOf(0x13, 1), sent)
        assertTrue(NativeLibrary.usbWrite(adapter, byteArrayOf(0, 5, 6), 3))  // report id zero isn't sent
        shadowOf(usbConnection("/dev/bus/usb/001/002")).readOutgoingData(sent)
        assertArrayEquals(byteArrayOf(5, 6), sent)
        assertEquals(8, NativeLibrary.usbRead(adapter, ByteArray(8), 10))

        val remote = NativeLibrary.usbOpen("usb:/dev/bus/usb/001/003#0")
        // No OUT endpoint: SET_REPORT, seen by the device's connection.
        val reports = mutableListOf<String>()
        ReflectionHelpers.getField<HashMap<String, Pair<UsbDeviceConnection, Int>>>(UsbHid, "connections")["/dev/bus/usb/001/003"] =
            Pair(object : UsbDeviceConnection(null) {
                override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
                    reports += "%x %x %x %s".format(type, request, value, buffer.copyOfRange(offset, offset + length).toList())
                    return length
                }
                override fun releaseInterface(iface: UsbInterface) = true
            }, 1)
        assertTrue(NativeLibrary.usbWrite(remote, byteArrayOf(0x11, 0x10), 2))
        assertTrue(NativeLibrary.usbWrite(remote, byteArrayOf(0, 0x10), 2))
        assertEquals(listOf("21 9 211 [17, 16]", "21 9 200 [16]"), reports)
        NativeLibrary.usbClose(remote)
        assertNull(usbConnection("/dev/bus/usb/001/003"))
        assertEquals(-1, NativeLibrary.usbRead(remote, ByteArray(8), 10))
        assertFalse(NativeLibrary.usbWrite(remote, byteArrayOf(0x11), 1))
    }

    @Test
    fun rumbleReachesTheGamepadThatLastSentInput() {
        val main = start()
        val pad = InputDeviceBuilder.newBuilder().setId(5).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).setHasVibrator(true).build()
        val input = InputManagerGlobal.getInstance()
        // The input service, standing in for the pad's two motors.
        val motors = mutableListOf<String>()
        ReflectionHelpers.setField(input, "mIm", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputManager::class.java)) { _, method, args ->
            when (method.name) {
                "getVibratorIds" -> intArrayOf(0, 1)
                "vibrateCombined", "cancelVibrate" -> { motors += "${method.name} ${args[0]} ${args[1]}"; null }
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        })
        GamepadInput.active = null
        NativeLibrary.padRumble(1, 200)
        idle()
        fun press(key: Int, source: Int) =
            main.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, 0, 5, 0, 0, source).also { shadowOf(it).setDevice(pad) })
        press(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)
        assertNull(GamepadInput.active)
        press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)
        NativeLibrary.padRumble(1, 200)
        NativeLibrary.padRumble(1, 0)
        idle()
        assertEquals(2, motors.size)
        assertTrue(motors[0], motors[0].startsWith("vibrateCombined 5 Stereo{mEffects={1=") && "amplitude=${200 / 255f}" in motors[0])
        assertTrue(motors[1], motors[1].startsWith("cancelVibrate 5"))
    }
}
