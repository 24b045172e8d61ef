package io.github.ixtalix.recomparch

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

/**
 * Pairs one Wii remote at a time: discovers it over Bluetooth, answers its pairing request
 * with a PIN derived from the phone address and reports progress through [status].
 */
class WiiPairing(
    private val context: Context,
    private val phoneAddress: String?,
    private val status: (text: String, done: Boolean) -> Unit
) {
    private val adapter =
        context.getSystemService(BluetoothManager::class.java)?.adapter
    private val ui = Handler(Looper.getMainLooper())
    private var target: BluetoothDevice? = null
    private var registered = false

    // The PIN is the configured phone address with its bytes reversed, falling back
    // to this remote's own address.
    private fun pin(remote: BluetoothDevice): ByteArray {
        val configured = phoneAddress.takeUnless { it.isNullOrBlank() } ?: remote.address
        return configured.split(':').map { it.toInt(16).toByte() }.reversed().toByteArray()
    }

    fun start() {
        val bt = adapter
        if (bt == null || !bt.isEnabled) {
            status(context.getString(R.string.wii_pair_bt_off), true)
            return
        }
        // High priority so pairing requests reach this receiver early.
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            priority = 999
        }
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        registered = true
        status(context.getString(R.string.wii_pair_searching), false)
        bt.startDiscovery()
        // Give up after 20s if no remote was found.
        ui.postDelayed({ if (target == null) { bt.cancelDiscovery(); finish(false) } }, 20_000)
    }

    @SuppressLint("MissingPermission")
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // The end of discovery names no device.
            if (intent.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) {
                if (target == null) finish(false)
                return
            }
            val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                ?: return
            when (intent.action) {
                BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                    // Only answer requests for our device — everything else keeps its
                    // normal handling. Answer with the PIN and stop the broadcast here.
                    if (device.address == target?.address) {
                        device.setPin(pin(device))
                        abortBroadcast()
                    }
                }
                BluetoothDevice.ACTION_FOUND -> {
                    val name = device.name ?: return
                    if (target != null || !name.startsWith("Nintendo RVL-CNT-01")) return
                    target = device
                    adapter?.cancelDiscovery()
                    status(context.getString(R.string.wii_pair_found, name), false)
                    if (device.bondState == BluetoothDevice.BOND_BONDED) finish(true)
                    else device.createBond()
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    if (device.address != target?.address) return
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                        BluetoothDevice.BOND_BONDED -> finish(true)
                        BluetoothDevice.BOND_NONE -> finish(false)
                    }
                }
            }
        }
    }

    private fun finish(ok: Boolean) {
        if (!registered) return
        registered = false
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        status(
            context.getString(
                when {
                    ok -> R.string.wii_pair_done
                    target == null -> R.string.wii_pair_none
                    else -> R.string.wii_pair_failed
                }
            ),
            true
        )
    }

    fun cancel() {
        adapter?.cancelDiscovery()
        if (registered) {
            registered = false
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }
}
