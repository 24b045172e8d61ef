package io.github.ixtalix.recomparch

import android.os.CombinedVibration
import android.os.VibrationEffect
import android.view.InputDevice

/** A gamepad that sent input to MainActivity; [active] is the latest, which the engine rumbles. */
class GamepadInput(val device: InputDevice) {

    // index picks the motor where the pad has several; strength is an amplitude up to 255, and 0
    // stops the pad.
    fun rumble(index: Int, strength: Int) {
        val motors = device.vibratorManager
        if (strength <= 0) return motors.cancel()
        val effect = VibrationEffect.createWaveform(
            longArrayOf(1000), intArrayOf(strength.coerceAtMost(VibrationEffect.MAX_AMPLITUDE)), 0,
        )
        val motor = motors.vibratorIds.getOrNull(index)
        motors.vibrate(
            if (motor == null) CombinedVibration.createParallel(effect)
            else CombinedVibration.startParallel().addVibrator(motor, effect).combine()
        )
    }

    companion object {
        @Volatile
        var active: GamepadInput? = null
    }
}
