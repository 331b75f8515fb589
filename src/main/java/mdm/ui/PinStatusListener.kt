package mdm.ui

import com.android.cts.tripleu.oldmdm.MainActivity
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Copies the remote "pin" field into remotePin and the status label on each snapshot.
 */
class PinStatusListener(private val activity: MainActivity) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (e != null) {
            // On a listener error, the label shows offline and remotePin keeps its old value.
            activity.statusLabel.text = "Status: Offline"
            return
        }
        val pin: String?
        if (snapshot != null) {
            val value: Any? = snapshot.get("pin")
            // A missing document or field gives null and shows "Awaiting PIN". A value that is not
            // a string throws instead of being shown.
            pin = if (value == null) {
                null
            } else {
                if (value !is String) {
                    throw RuntimeException("Field 'pin' is not a " + String::class.java.name)
                }
                value
            }
        } else {
            pin = null
        }
        activity.remotePin = pin
        activity.statusLabel.text = (if (pin != null) "Status: Online" else "Status: Awaiting PIN...")
    }
}
