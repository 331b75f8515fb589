/*
 * Handles the activation and deactivation buttons: index 0 starts activation, and any other index
 * checks a PIN to deactivate. Activation needs a connected network. It then registers the device
 * directly, or first signs in anonymously and hands control to RegistrationCallback, which repeats
 * the permission check. Deactivation compares the typed PIN with remotePin, which
 * PinStatusListener fills, plus one character of the activation date that ActivationCallback
 * stored. On a match it lifts restrictions, wipes preferences, drops device-owner status and opens
 * the uninstall screen.
 */
package mdm.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.cts.tripleu.oldmdm.MainActivity

class ActionClickListener(
    private val activity: MainActivity,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                // activeNetworkInfo is null when there is no default network, and that case counts
                // as offline.
                val isConnected = activeNetwork != null && activeNetwork.isConnected
                if (isConnected) {
                    val currentUser = activity.auth.currentUser
                    if (currentUser != null) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // After requesting the permission, this click ends and no registration
                            // is attempted.
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), activity.PERMISSION_REQUEST_CODE)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            activity.registerDevice()
                        }
                    } else {
                        // With no signed-in user, index 2 sends the completed sign-in to the
                        // registration branch of RegistrationCallback.
                        activity.auth.signInAnonymously().addOnCompleteListener(RegistrationCallback(activity, 2))
                    }
                } else {
                    Toast.makeText(activity, "Activation requires an internet connection.", Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                val enteredPin = activity.pinField.text.toString()
                val localActivationDate = activity.prefs.getString(activity.KEY_ACTIVATION_DATE, null)
                // A value shorter than 19 characters would make the substring below throw, so
                // missing or short data stops here.
                if (activity.remotePin == null || localActivationDate == null || localActivationDate.length < 19) {
                    Toast.makeText(activity, "Error: Could not verify PIN. Check connection and activation data.", Toast.LENGTH_LONG).show()
                    return
                }
                // The expected PIN is the remote PIN followed by the 19th character of the stored activation value
                val lastChar = localActivationDate.substring(18, 19)
                // For example, remotePin "4821" and a stored value whose character at index 18 is
                // '5' give "48215".
                val expectedPin = activity.remotePin + lastChar
                if (enteredPin == expectedPin) {
                    Toast.makeText(activity, "Deactivating MDM...", Toast.LENGTH_LONG).show()
                    activity.applyRestrictions(false)
                    // Clearing removes every key, including the active flag and the device id.
                    with(activity.prefs.edit()) {
                        clear()
                        apply()
                    }
                    try {
                        activity.dpm.clearDeviceOwnerApp(activity.packageName)
                    } catch (e: SecurityException) {
                        Log.e(activity.TAG, "Failed to clear owner", e)
                    }
                    val uninstallIntent = Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName))
                    activity.startActivity(uninstallIntent)
                } else {
                    Toast.makeText(activity, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
