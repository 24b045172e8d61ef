/*
 * Drives Wii remote pairing with Bluetooth broadcasts sent straight to the app. Tapping pair with
 * Bluetooth on starts discovery. Finding the remote stops discovery and bonds it, while other
 * devices are ignored. Its pairing request gets a PIN of six address bytes in reverse order, and
 * the bond result, an empty discovery or leaving the app ends the attempt.
 */
package io.github.ixtalix.recomparch

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED
import android.bluetooth.BluetoothDevice.ACTION_FOUND
import android.bluetooth.BluetoothDevice.ACTION_PAIRING_REQUEST
import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothDevice.BOND_NONE
import android.bluetooth.BluetoothManager
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

class WiiPairingTest : AppTest() {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val remote = device("00:1F:32:AA:BB:CC", "Nintendo RVL-CNT-01")
    private val keyboard = device("00:00:00:00:00:01", "Keyboard")

    private fun device(address: String, name: String) = ShadowBluetoothDevice.newInstance(address).also {
        shadowOf(it).setName(name)
        // With createBond allowed to succeed, a device the app bonds reads BOND_BONDED and one it
        // leaves alone reads BOND_NONE.
        shadowOf(it).setCreatedBond(true)
    }

    private fun send(action: String, device: BluetoothDevice? = null, bond: Int = BOND_NONE) {
        app.sendOrderedBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond), null)
        // Idling lets the receivers handle the broadcast before the checks that follow.
        idle()
    }

    private fun pair() {
        shadowOf(adapter).setEnabled(true)
        start().tap(str(R.string.wii_pair))
        assertEquals(str(R.string.wii_pair_searching), ShadowToast.getTextOfLatestToast())
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun bluetoothOffIsSaid() {
        shadowOf(adapter).setEnabled(false)
        start().tap(str(R.string.wii_pair))
        assertEquals(str(R.string.wii_pair_bt_off), dialog()!!.message())
    }

    @Test
    fun remotePairsWithTheConfiguredAddressReversed() {
        // The set address 11:22:33:44:55:66 gives the PIN 66 55 44 33 22 11.
        AppSettings.setBtAddress(app, "11:22:33:44:55:66")
        pair()
        send(ACTION_FOUND, keyboard)
        // A pairing request from a device that is not the remote gets neither a PIN nor a bond.
        send(ACTION_PAIRING_REQUEST, keyboard)
        assertNull(shadowOf(keyboard).pin)
        assertEquals(BOND_NONE, keyboard.bondState)
        send(ACTION_FOUND, remote)
        assertEquals(str(R.string.wii_pair_found, "Nintendo RVL-CNT-01"), ShadowToast.getTextOfLatestToast())
        assertFalse(adapter.isDiscovering)
        assertEquals(BOND_BONDED, remote.bondState)
        send(ACTION_PAIRING_REQUEST, remote)
        assertArrayEquals(byteArrayOf(0x66, 0x55, 0x44, 0x33, 0x22, 0x11), shadowOf(remote).pin)
        send(ACTION_BOND_STATE_CHANGED, remote, BOND_BONDED)
        assertEquals(str(R.string.wii_pair_done), dialog()!!.message())
    }

    @Test
    fun withNoAddressTheRemotesOwnIsUsedAndARefusedBondFails() {
        pair()
        send(ACTION_FOUND, remote)
        send(ACTION_PAIRING_REQUEST, remote)
        // With no address set, the remote's own 00:1F:32:AA:BB:CC gives the PIN CC BB AA 32 1F 00.
        assertArrayEquals(byteArrayOf(0xCC.toByte(), 0xBB.toByte(), 0xAA.toByte(), 0x32, 0x1F, 0x00), shadowOf(remote).pin)
        // A bond that falls back to none ends in the failure dialog.
        send(ACTION_BOND_STATE_CHANGED, remote, BOND_NONE)
        assertEquals(str(R.string.wii_pair_failed), dialog()!!.message())
    }

    @Test
    fun discoveryWithoutARemoteEndsIt() {
        pair()
        send(ACTION_FOUND, keyboard)
        // Discovery that ends after finding only other devices gives the none dialog.
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals(str(R.string.wii_pair_none), dialog()!!.message())
    }

    @Test
    fun leavingTheAppCancelsPairing() {
        pair()
        // Destroying the activity stops discovery, and a remote found afterwards is no longer
        // bonded.
        launched.pause().stop().destroy()
        assertFalse(adapter.isDiscovering)
        send(ACTION_FOUND, remote)
        assertEquals(BOND_NONE, remote.bondState)
    }
}
