/*
 * Reads and writes app-wide settings in one private SharedPreferences file. The typed getters
 * supply the defaults: "auto" controls, 100 percent scale and opacity, motion off and haptics on.
 * Touch positions are kept per layout as a single encoded string, and the layout chosen per
 * release and the last Bluetooth address are plain strings. Store exposes the same file to
 * androidx preference screens, so values saved there are what the getters return. Every write goes
 * through apply(), which commits asynchronously.
 */
package io.github.ixtalix.recomparch

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore

/** App-wide preferences. */
object AppSettings {

    private const val FILE = "app"
    const val TOUCH_CONTROLS = "touch_controls"
    const val TOUCH_SCALE = "touch_scale"       // %
    const val TOUCH_OPACITY = "touch_opacity"   // %
    const val MOTION = "motion_controls"
    const val HAPTICS = "touch_haptics"

    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun touchControls(context: Context): String =
        prefs(context).getString(TOUCH_CONTROLS, "auto") ?: "auto"

    fun touchScale(context: Context): Int = prefs(context).getInt(TOUCH_SCALE, 100)

    fun touchOpacity(context: Context): Int = prefs(context).getInt(TOUCH_OPACITY, 100)

    fun motion(context: Context): Boolean = prefs(context).getBoolean(MOTION, false)

    fun haptics(context: Context): Boolean = prefs(context).getBoolean(HAPTICS, true)

    // name -> (x, y), one set per layout.
    fun touchPositions(context: Context, layout: String): Map<String, Pair<Float, Float>> {
        // The stored form is "name:x,y" entries joined by ';'; for example "a:0.5,0.25;b:1,2"
        // gives a=(0.5,0.25) and b=(1.0,2.0). An empty string splits to one empty part, which
        // fails the size check, so it yields an empty map. Malformed entries are dropped, and for
        // a repeated name the later entry wins in toMap.
        return prefs(context).getString("touch_pos_$layout", "").orEmpty().split(';')
            .mapNotNull { part ->
                val kv = part.split(':')
                if (kv.size != 2) return@mapNotNull null
                val xy = kv[1].split(',').mapNotNull { it.toFloatOrNull() }
                if (xy.size == 2) kv[0] to (xy[0] to xy[1]) else null
            }.toMap()
    }

    fun setTouchPositions(
        context: Context, layout: String, pos: Map<String, Pair<Float, Float>>,
    ) {
        // Writes the format parsed by touchPositions, so names must not contain ':', ';' or ',' if
        // they are to read back unchanged.
        val s = pos.entries.joinToString(";") { (n, xy) -> "$n:${xy.first},${xy.second}" }
        prefs(context).edit().putString("touch_pos_$layout", s).apply()
    }

    // Touch layout last chosen for each release.
    fun touchLayoutFor(context: Context, release: String): String =
        prefs(context).getString("touch_layout_$release", "") ?: ""

    fun setTouchLayoutFor(context: Context, release: String, layout: String) {
        prefs(context).edit().putString("touch_layout_$release", layout).apply()
    }

    // Last Bluetooth address entered.
    fun btAddress(context: Context): String =
        prefs(context).getString("bt_address", "") ?: ""

    fun setBtAddress(context: Context, address: String) {
        prefs(context).edit().putString("bt_address", address).apply()
    }

    // Same SharedPreferences, exposed as a PreferenceDataStore.
    class Store(context: Context) : PreferenceDataStore() {
        /**
         * Bound to the same file as the getters, so an edit made through a preference screen is
         * seen by them directly.
         */
        private val p = prefs(context)
        override fun getString(key: String, defValue: String?) = p.getString(key, defValue)
        override fun putString(key: String, value: String?) {
            p.edit().putString(key, value).apply()
        }
        override fun getBoolean(key: String, defValue: Boolean) = p.getBoolean(key, defValue)
        override fun putBoolean(key: String, value: Boolean) {
            p.edit().putBoolean(key, value).apply()
        }
        override fun getInt(key: String, defValue: Int) = p.getInt(key, defValue)
        override fun putInt(key: String, value: Int) {
            p.edit().putInt(key, value).apply()
        }
    }

    /**
     * Takes any key, so callers can pass the public key constants such as TOUCH_SCALE or
     * TOUCH_OPACITY.
     */
    fun setInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun setBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
