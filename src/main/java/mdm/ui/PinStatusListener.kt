package mdm.ui

import b1.f_2
import b1.g
import b1.n_2
import com.android.cts.tripleu.oldmdm.MainActivity

/**
 * Copies the remote "pin" field into statusText and the status label on each snapshot.
 */
class PinStatusListener(private val activity: MainActivity) : g<Any?> {
    override fun a(snapshot: Any?, e: n_2?) {
        val docSnapshot = snapshot as f_2?
        if (e != null) {
            // On a listener error, the label shows offline and statusText keeps its old value.
            activity.tvPinStatus.text = "Status: Offline"
            return
        }
        val pin: String?
        if (docSnapshot != null) {
            // Build the field path for "pin" from its dot-separated form
            if (b1.i_2.b.matcher("pin").find()) {
                throw IllegalArgumentException("Use FieldPath.of() for field names containing '~*/[]'.")
            }
            val fieldPath = try {
                b1.i_2.a(*"pin".split(".").toTypedArray())
            } catch (ex: IllegalArgumentException) {
                throw IllegalArgumentException("Invalid field path (pin). Paths must not be empty, begin with '.', end with '.', or contain '..'")
            }
            // Read the field from the document and convert it to a plain value
            val document = docSnapshot.c
            val fieldValue = if (document != null) document.e.f(fieldPath.a) else null
            val value: Any? = if (fieldValue != null) o0.i_2(docSnapshot.a, 13).m(fieldValue) else null
            // A missing document or field gives null and shows "Awaiting PIN". A value that is not
            // a string throws instead of being shown.
            pin = if (value == null) {
                null
            } else {
                if (!String::class.java.isInstance(value)) {
                    throw RuntimeException("Field 'pin' is not a " + String::class.java.name)
                }
                String::class.java.cast(value)
            }
        } else {
            pin = null
        }
        activity.statusText = pin
        activity.tvPinStatus.text = (if (pin != null) "Status: Online" else "Status: Awaiting PIN...")
    }
}
