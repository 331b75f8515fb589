/*
 * Runs once device registration succeeds. It saves the device id and activation date that
 * deactivation later reads, shows a confirmation, turns restrictions on, records the active flag
 * and closes the activity.
 */
package mdm.ui

import android.util.Log
import android.widget.Toast
import com.android.cts.tripleu.oldmdm.MainActivity

class ActivationCallback(
    private val activity: MainActivity,
    private val deviceId: String,
    private val activationDate: String
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Log.d(activity.TAG, "Device successfully registered in Firebase.")
        with(activity.prefs.edit()) {
            // Deactivation later takes the 19th character of the stored activation date.
            putString(activity.KEY_DEVICE_ID, deviceId).putString(activity.KEY_ACTIVATION_DATE, activationDate)
            apply()
        }
        Toast.makeText(activity, "MDM Activated.", Toast.LENGTH_LONG).show()
        activity.applyRestrictions(true)
        // The active flag is saved only after applyRestrictions(true) returns.
        with(activity.prefs.edit()) {
            putBoolean(activity.KEY_IS_ACTIVE, true)
            apply()
        }
        activity.finish()
    }
}
