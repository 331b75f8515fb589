/*
 * Runs a device-owner control screen that locks down the device, blocks chosen groups of apps and
 * registers the device in Firestore. onCreate looks up the services and views, then shows one of
 * three panels: setup instructions when the app is not device owner, an activate panel with six
 * category switches, or a deactivate panel that loads the remote PIN. applyRestrictions(true)
 * applies the policies and saves the set of packages it blocked in SharedPreferences, and
 * applyRestrictions(false) reads that set back to undo them. The click, switch, snapshot and task
 * callbacks are given this activity, or the shared editor, plus an int code.
 */
package com.android.cts.tripleu.oldmdm

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import mdm.ui.ActionClickListener
import mdm.ui.ActivationCallback
import mdm.ui.PinStatusListener
import mdm.ui.RegistrationCallback
import mdm.ui.SwitchCheckListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity() {

    val TAG = "MDM_MainActivity"
    val PREFS_NAME = "mdm_prefs"
    val KEY_IS_ACTIVE = "is_active"
    val KEY_BLOCKED_PACKAGES = "blocked_packages"
    val KEY_DEVICE_ID = "device_id"
    val KEY_ACTIVATION_DATE = "activation_date"
    /**
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    val PERMISSION_REQUEST_CODE = 101

    /**
     * These are assigned in onCreate; because they are lateinit, any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dpm: DevicePolicyManager
    lateinit var adminComponent: ComponentName
    lateinit var prefs: SharedPreferences
    lateinit var auth: FirebaseAuth
    lateinit var db: FirebaseFirestore

    lateinit var setupView: View
    lateinit var activateView: View
    lateinit var deactivateView: View
    lateinit var setupInstructions: TextView

    lateinit var btnActivate: Button
    lateinit var btnDeactivate: Button

    lateinit var pinField: EditText
    lateinit var statusLabel: TextView
    lateinit var tvDeviceId: TextView

    /**
     * applyRestrictions reads the checked state of these switches at the moment of activation, not
     * when they are toggled.
     */
    lateinit var switchBrowser: Switch
    lateinit var switchEmail: Switch
    lateinit var switchTexting: Switch
    lateinit var switchRadio: Switch
    lateinit var switchVideo: Switch
    lateinit var switchCamera: Switch

    // Package Lists
    val browserPackages = listOf(
        "com.android.browser", "com.android.chrome", "com.android.quicksearchbox", "com.android.vending", "org.chromium.chrome"
    )
    val emailPackages = listOf("com.lge.email", "com.android.email")
    val messagingPackages = listOf(
        "com.android.mms", "com.verizon.messaging.vzmsgs"
    )
    val radioPackages = listOf(
        "com.lge.fmradio", "jp.kyocera.kc_fmradio", "com.caf.fmradio", "com.umx.fmradio"
    )
    val videoPackages = listOf("com.lge.videoplayer")
    /**
     * Lists may name packages that are absent from the device; setPackageEnabled handles each name
     * separately, so a failure on one does not stop the rest.
     */
    val cameraPackages = listOf("com.lge.camera", "com.android.camera", "com.sonim.camera", "com.tcl.camera", "com.android.camera2")

    var remotePin: String? = null
    /**
     * Holds the latest snapshot listener so onDestroy can detach it; it stays null if
     * loadCurrentPin never ran.
     */
    var pinRegistration: ListenerRegistration? = null

    // --- MDM Logic ---

    fun applyRestrictions(active: Boolean) {
        // User Restrictions
        val restrictions = listOf(
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            UserManager.DISALLOW_INSTALL_APPS,
            UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_SET_WALLPAPER
        )

        // The same list is added on activate and cleared on deactivate, so a deactivate call
        // undoes exactly these restrictions.
        for (restriction in restrictions) {
            if (active) {
                dpm.addUserRestriction(adminComponent, restriction)
            } else {
                dpm.clearUserRestriction(adminComponent, restriction)
            }
        }

        // System Update Policy
        if (active) {
            // The window runs from minute 120 to minute 180 after midnight, so 02:00 to 03:00
            // local time; null on deactivate clears the policy.
            val newPolicy = SystemUpdatePolicy.createWindowedInstallPolicy(120, 180)
            dpm.setSystemUpdatePolicy(adminComponent, newPolicy)
        } else {
            dpm.setSystemUpdatePolicy(adminComponent, null)
        }

        // Wipe Data Count
        if (active) {
            // A limit of 0 turns off wipe after failed passwords; 9999999 keeps wiping enabled
            // with a count far beyond any manual attempts.
            dpm.setMaximumFailedPasswordsForWipe(adminComponent, 9999999)
        } else {
            dpm.setMaximumFailedPasswordsForWipe(adminComponent, 0)
        }

        // Blocked Apps Logic
        val activePackagesToDisable = LinkedHashSet<String>()

        // The LinkedHashSet drops repeated names and keeps insertion order, so each package is
        // attempted only once.
        if (active) {
            if (switchBrowser.isChecked) activePackagesToDisable.addAll(browserPackages)
            if (switchEmail.isChecked) activePackagesToDisable.addAll(emailPackages)
            if (switchTexting.isChecked) activePackagesToDisable.addAll(messagingPackages)
            if (switchRadio.isChecked) activePackagesToDisable.addAll(radioPackages)
            if (switchVideo.isChecked) activePackagesToDisable.addAll(videoPackages)
            if (switchCamera.isChecked) activePackagesToDisable.addAll(cameraPackages)

            // Only packages whose call did not throw are recorded, so deactivation re-enables
            // exactly those. Example: with browser and camera checked there are 10 candidates; if
            // one throws, 9 are saved.
            val actuallyDisabled = LinkedHashSet<String>()
            for (p in activePackagesToDisable) {
                if (setPackageEnabled(p, false)) {
                    actuallyDisabled.add(p)
                }
            }

            // This replaces any set saved by an earlier activation rather than merging with it.
            prefs.edit { putStringSet(KEY_BLOCKED_PACKAGES, actuallyDisabled) }
        } else {
            // A missing key yields the empty set, so deactivating without a prior activation
            // re-enables nothing; the elvis operator covers the nullable platform return.
            val toEnable: Set<String> = prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()) ?: emptySet<String>()
            for (p in toEnable) {
                setPackageEnabled(p, true)
            }
            prefs.edit { remove(KEY_BLOCKED_PACKAGES) }
        }
    }


    fun loadCurrentPin() {
        // Each call registers another snapshot listener on the same fixed document; onDestroy
        // removes the last one.
        val docRef = db.collection("device_pins").document("current_pin")
        pinRegistration = docRef.addSnapshotListener(PinStatusListener(this))
    }

    // --- Firebase Registration ---


    fun registerDevice() {
        // Both lookups depend on the same READ_PHONE_STATE check. Without it, the fields become
        // "Permission Denied", and a null from the platform becomes "Not Available".
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        var imei = "Not Available"
        var phoneNumber = "Not Available"

        // IMEI Access
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            imei = telephonyManager.deviceId ?: "Not Available"
        } else {
            imei = "Permission Denied"
        }

        // Phone Number Access
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            phoneNumber = telephonyManager.line1Number ?: "Not Available"
        } else {
            phoneNumber = "Permission Denied"
        }

        val model = Build.MODEL
        // A fixed pattern with Locale.US keeps the stored date format the same whatever the device
        // locale is.
        val activationDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Takes the first 13 characters of a random UUID (8 hex digits, a hyphen and 4 hex digits,
        // e.g. "123e4567-e89b"), which also serve as the Firestore document id.
        val deviceId = UUID.randomUUID().toString().substring(0, 13)

        val deviceData = hashMapOf(
            "deviceId" to deviceId,
            "imei" to imei,
            "model" to model,
            "phoneNumber" to phoneNumber,
            "activationDate" to activationDate
        )

        // set() replaces any document with this id. On success, ActivationCallback receives the id
        // and date; on failure, RegistrationCallback receives code 1.
        db.collection("registered_devices").document(deviceId)
            .set(deviceData)
            .addOnSuccessListener(ActivationCallback(this, deviceId, activationDate))
            .addOnFailureListener(RegistrationCallback<Void>(this, 1))
    }

    // --- Lifecycle & UI ---

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, MyDeviceAdminReceiver::class.java)
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        setupView = findViewById<View>(R.id.setupView)
        activateView = findViewById<View>(R.id.activateView)
        deactivateView = findViewById<View>(R.id.deactivateView)
        setupInstructions = findViewById<TextView>(R.id.setupInstructions)

        btnActivate = findViewById<Button>(R.id.btnActivate)
        btnDeactivate = findViewById<Button>(R.id.btnDeactivate)

        pinField = findViewById<EditText>(R.id.pinField)
        statusLabel = findViewById<TextView>(R.id.statusLabel)
        tvDeviceId = findViewById<TextView>(R.id.tvDeviceId)

        switchBrowser = findViewById<Switch>(R.id.switchBrowser)
        switchEmail = findViewById<Switch>(R.id.switchEmail)
        switchTexting = findViewById<Switch>(R.id.switchTexting)
        switchRadio = findViewById<Switch>(R.id.switchRadio)
        switchVideo = findViewById<Switch>(R.id.switchVideo)
        switchCamera = findViewById<Switch>(R.id.switchCamera)

        // All six listeners below receive this one editor instance, each with its own int code.
        val editor = prefs.edit()
        switchBrowser.setOnCheckedChangeListener(SwitchCheckListener(editor, 3))
        switchEmail.setOnCheckedChangeListener(SwitchCheckListener(editor, 4))
        switchTexting.setOnCheckedChangeListener(SwitchCheckListener(editor, 5))
        switchRadio.setOnCheckedChangeListener(SwitchCheckListener(editor, 0))
        switchVideo.setOnCheckedChangeListener(SwitchCheckListener(editor, 1))
        switchCamera.setOnCheckedChangeListener(SwitchCheckListener(editor, 2))

        // Initial State Management
        if (!dpm.isDeviceOwnerApp(packageName)) {
            setupView.visibility = View.VISIBLE
            activateView.visibility = View.GONE
            deactivateView.visibility = View.GONE
            val cmd = "adb shell dpm set-device-owner $packageName/.MyDeviceAdminReceiver"
            setupInstructions.text = "To use this app, grant Device Owner permission via ADB on a factory-reset device by running:\n\n$cmd"
        } else {
            // The default of false means a fresh install shows the activate panel.
            val isActive = prefs.getBoolean(KEY_IS_ACTIVE, false)
            if (isActive) {
                setupView.visibility = View.GONE
                activateView.visibility = View.GONE
                deactivateView.visibility = View.VISIBLE
                tvDeviceId.text = "Device ID: " + prefs.getString(KEY_DEVICE_ID, "Not Registered")
                // Load the current PIN, signing in first if there is no user
                if (auth.currentUser != null) {
                    loadCurrentPin()
                } else {
                    // With no signed-in user, sign in anonymously and pass the completion to
                    // RegistrationCallback with code 0; loadCurrentPin is not called directly on
                    // this path.
                    auth.signInAnonymously().addOnCompleteListener(RegistrationCallback(this, 0))
                }
            } else {
                setupView.visibility = View.GONE
                activateView.visibility = View.VISIBLE
                deactivateView.visibility = View.GONE
                // Saved switch states are restored only on the activate panel. Setting isChecked
                // here fires the listeners attached above whenever the value changes.
                switchBrowser.isChecked = prefs.getBoolean("switch_browser", false)
                switchEmail.isChecked = prefs.getBoolean("switch_email", false)
                switchTexting.isChecked = prefs.getBoolean("switch_texting", false)
                switchRadio.isChecked = prefs.getBoolean("switch_radio", false)
                switchVideo.isChecked = prefs.getBoolean("switch_video", false)
                switchCamera.isChecked = prefs.getBoolean("switch_camera", false)
            }
        }

        // Both buttons get listeners in every branch, including the setup panel where they are
        // hidden.
        btnActivate.setOnClickListener(ActionClickListener(this, 0))

        btnDeactivate.setOnClickListener(ActionClickListener(this, 1))
    }

    override fun onDestroy() {
        // This detaches only the most recent registration held in pinRegistration.
        pinRegistration?.remove()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked. registerDevice runs only on API 24 and
            // above, so on older builds a grant does nothing and shows no toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    registerDevice()
                }
            } else {
                Toast.makeText(this, "Phone permission is required to register the device.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns true whenever the policy call did not throw. On API 24 and above the package is
     * suspended; below that it is hidden. enabled=true reverses the same call.
     */
    fun setPackageEnabled(packageName: String, enabled: Boolean): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dpm.setPackagesSuspended(adminComponent, arrayOf(packageName), !enabled)
            } else {
                dpm.setApplicationHidden(adminComponent, packageName, !enabled)
            }
            Log.d(TAG, "Set " + (if (enabled) "enabled" else "disabled") + ": " + packageName)
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set state for " + packageName, e)
            return false
        }
    }
}
