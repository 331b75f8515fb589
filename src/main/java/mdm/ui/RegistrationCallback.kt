/*
 * Receives the result of a Firebase task and branches on index. Index 0 loads the current PIN
 * after sign-in, or shows the failure in the status label. Any other index continues device
 * registration after anonymous sign-in. The registration branch mirrors the permission check in
 * ActionClickListener, so it either requests READ_PHONE_STATE or calls registerDevice. onFailure
 * logs the error and shows a generic registration-error toast.
 */
package mdm.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.cts.tripleu.oldmdm.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task

class RegistrationCallback<T>(private val activity: MainActivity, private val index: Int) :
    OnCompleteListener<T>, OnFailureListener {
    override fun onComplete(task: Task<T>) {
        when (index) {
            0 -> when {
                // loadCurrentPin runs only when sign-in succeeded, and a failure leaves remotePin
                // as it was.
                task.isSuccessful -> activity.loadCurrentPin()
                else -> activity.statusLabel.text = "Auth Failed"
            }
            else -> when {
                task.isSuccessful -> {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), activity.PERMISSION_REQUEST_CODE)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        activity.registerDevice()
                    }
                }
                else -> {
                    // A failed sign-in ends the flow here, and the user must click again to retry.
                    Log.w(activity.TAG, "Anonymous sign-in failed", task.exception)
                    Toast.makeText(activity, "Authentication failed. Cannot register device.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onFailure(e: Exception) {
        Log.w(activity.TAG, "Error registering device", e)
        Toast.makeText(activity, "Failed to register device. Please try again.", Toast.LENGTH_LONG).show()
    }
}
