/*
 * Exposes USB HID interfaces to callers through integer handles. list turns the HID interfaces of
 * permitted devices into tab-separated path strings, and open parses one of those paths, claims
 * the interface and returns a handle. read and write then move reports over that handle, and close
 * releases it. One UsbDeviceConnection per device name is shared by all handles on that device and
 * counted, so it closes only when the last handle goes. context must be set first, or lookups find
 * nothing and most calls fail.
 */
package io.github.ixtalix.recomparch

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

object UsbHid {
    const val WII_REMOTE = 0x0306
    const val GC_ADAPTER = 0x0337
    private const val NINTENDO = 0x057E // VID 1406
    private const val ACTION_PERMISSION = "io.github.ixtalix.recomparch.USB_PERMISSION"

    @Volatile
    var context: Context? = null

    /**
     * Handles start at 1 and only grow, so -1 can always mean failure.
     */
    private var nextHandle = 1
    private val open = HashMap<Int, Open>()
    /**
     * Keyed by device name; the Int counts the handles currently sharing that connection.
     */
    private val connections = HashMap<String, Pair<UsbDeviceConnection, Int>>()
    /**
     * Device names already prompted, so list asks each name at most once while this object lives.
     */
    private val asked = HashSet<String>()

    private fun manager(): UsbManager? = context?.getSystemService(UsbManager::class.java)

    /** Attached Nintendo devices, optionally narrowed to one product id. */
    fun attached(product: Int = 0): List<UsbDevice> =
        manager()?.deviceList?.values.orEmpty().filter {
            it.vendorId == NINTENDO && (product == 0 || it.productId == product)
        }

    fun allowed(device: UsbDevice): Boolean =
        manager()?.hasPermission(device) == true

    /** Triggers the system USB permission dialog for a device. */
    fun ask(device: UsbDevice) {
        val ctx = context ?: return
        // The package-bound intent keeps the result broadcast inside this app, and FLAG_MUTABLE
        // lets the system add the device and grant result to it.
        val intent = PendingIntent.getBroadcast(
            ctx, 0, Intent(ACTION_PERMISSION).setPackage(ctx.packageName),
            PendingIntent.FLAG_MUTABLE
        )
        manager()?.requestPermission(device, intent)
    }

    private fun hid(iface: UsbInterface): Boolean =
        iface.interfaceClass == UsbConstants.USB_CLASS_HID

    /** Enumerate: "usb:<deviceName>#<iface>\t<vid>\t<pid>\t<label>" per HID interface of matching
     *  devices that we are permitted to use. Asks for permission for any that aren't yet. */
    @Synchronized
    fun list(vendor: Int, product: Int): Array<String> {
        val out = ArrayList<String>()
        for (dev in manager()?.deviceList?.values.orEmpty()) {
            if (vendor != 0 && dev.vendorId != vendor) continue
            if (product != 0 && dev.productId != product) continue
            // Skipped for now, the device shows up in a later list call once access is granted.
            if (!allowed(dev)) {
                if (asked.add(dev.deviceName)) ask(dev)
                continue
            }
            for (i in 0 until dev.interfaceCount) {
                val iface = dev.getInterface(i)
                if (!hid(iface)) continue
                // Index i is zero-based in the path but one-based in the label, so interface 0
                // ends in "(1)"; ids are printed in decimal.
                out.add("usb:${dev.deviceName}#$i\t${dev.vendorId}\t${dev.productId}\t${dev.productName ?: "USB device"} (${i + 1})")
            }
        }
        return out.toTypedArray()
    }

    @Synchronized
    fun open(path: String): Int {
        val mgr = manager() ?: return -1
        val rest = path.removePrefix("usb:")
        val name = rest.substringBefore('#')
        val ifaceIndex = rest.substringAfter('#').toIntOrNull() ?: return -1
        val dev = mgr.deviceList[name] ?: return -1
        if (!mgr.hasPermission(dev) || ifaceIndex >= dev.interfaceCount) return -1
        val iface = dev.getInterface(ifaceIndex)
        // Reuses the device's stored connection and count, or opens a new one with count 0.
        val (conn, refs) = connections[name] ?: Pair(mgr.openDevice(dev) ?: return -1, 0)
        if (!conn.claimInterface(iface, true)) {
            // A fresh connection isn't stored yet, so it is closed here, while a shared one stays
            // open for its other handles.
            if (connections[name] == null) conn.close()
            return -1
        }
        connections[name] = Pair(conn, refs + 1)
        var input: UsbEndpoint? = null
        var output: UsbEndpoint? = null
        // Only interrupt endpoints are kept, and the last one found in each direction wins. With
        // no IN endpoint, read returns -1; with no OUT endpoint, write falls back to SET_REPORT.
        for (e in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(e)
            when {
                ep.type != UsbConstants.USB_ENDPOINT_XFER_INT -> {}
                ep.direction == UsbConstants.USB_DIR_IN -> input = ep
                else -> output = ep
            }
        }
        val handle = nextHandle++
        open[handle] = Open(name, iface, input, output)
        return handle
    }

    private fun conn(o: Open) = synchronized(this) { connections[o.device]?.first }

    @Synchronized
    fun close(handle: Int) {
        val o = open.remove(handle) ?: return
        val (conn, refs) = connections[o.device] ?: return
        conn.releaseInterface(o.iface)
        // Two handles on one device give a count of 2. The first close drops it to 1, and the
        // second closes the connection and forgets the device.
        if (refs <= 1) {
            conn.close()
            connections.remove(o.device)
        } else {
            connections[o.device] = Pair(conn, refs - 1)
        }
    }

    fun read(handle: Int, buf: ByteArray, timeoutMs: Int): Int {
        val o = synchronized(this) { open[handle] } ?: return -1
        val conn = conn(o) ?: return -1
        val ep = o.input ?: return -1
        val n = conn.bulkTransfer(ep, buf, buf.size, timeoutMs)
        if (n >= 0) return n
        // Negative: either a quiet interrupt pipe timing out or a dead device. bulkTransfer
        // can't tell them apart, so check whether the device is still attached and treat
        // an attached device as a timeout with no data.
        val mgr = manager()
        return if (mgr != null && mgr.deviceList.containsKey(o.device)) 0 else -1
    }

    fun write(handle: Int, buf: ByteArray, len: Int): Boolean {
        val o = synchronized(this) { open[handle] } ?: return false
        val conn = conn(o) ?: return false
        // The raw data starts with the report id; id zero means the device numbers no
        // reports, so that byte isn't sent.
        val skip = if (len > 0 && buf[0].toInt() == 0) 1 else 0
        val ep = o.output
        if (ep != null) {
            // Every byte after the skipped id must go out. For example, len 5 with id 0 sends
            // bytes 1 to 4 and expects 4.
            return conn.bulkTransfer(ep, buf, skip, len - skip, 1000) == len - skip
        }
        // No interrupt OUT: SET_REPORT(Output); wValue = (OUTPUT=2 << 8) | report id.
        val type = 0x21 // host-to-device | class | interface
        val request = 0x09 // SET_REPORT
        // Report id 0x12 gives 0x0212; id 0 gives 0x0200 and its byte is skipped.
        val value = (2 shl 8) or (if (len > 0) buf[0].toInt() and 0xFF else 0)
        // The interface number goes in wIndex, and any non-negative result counts as success.
        return conn.controlTransfer(type, request, value, o.iface.id, buf, skip, len - skip, 1000) >= 0
    }

    private class Open(
        val device: String,
        val iface: UsbInterface,
        val input: UsbEndpoint?,
        val output: UsbEndpoint?,
    )
}
