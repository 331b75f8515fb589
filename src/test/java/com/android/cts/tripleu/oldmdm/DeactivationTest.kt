/*
 * Robolectric tests of the deactivate path of MainActivity on a device already activated, with
 * @Before seeding is_active, device_id, activation_date and a remote PIN of 4321 in the
 * device_pins/current_pin document. The activity listens to that document for remotePin and its
 * status label. It checks a typed PIN against that PIN and the stored activation date. A match
 * must lift every restriction, clear the preferences and ask to uninstall the app. Other tests
 * cover a missing PIN, a wrong PIN, a listener error, a recreated screen and the admin receiver's
 * log lines.
 */
package com.android.cts.tripleu.oldmdm

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.UserManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import mdm.ui.PinStatusListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeactivationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val admin = ComponentName(context, MyDeviceAdminReceiver::class.java)
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val userManager = context.getSystemService(UserManager::class.java)
    private val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
    private val pinDocument = FirebaseFirestore.getInstance().collection("device_pins").document("current_pin")

    @Before
    fun activeDeviceOwnerSignedOut() {
        shadowOf(dpm).setDeviceOwner(admin)
        FirebaseAuth.getInstance().signOut()
        prefs.edit().putBoolean("is_active", true).putString("device_id", "1a2b3c4d-5e6f")
            .putString("activation_date", "2026-12-16 10:20:37").commit()
        pinDocument.set(mapOf("pin" to "4321"))
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the main looper run anything setup posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun deactivateWith(activity: MainActivity, pin: String) {
        activity.pinField.setText(pin)
        activity.btnDeactivate.performClick()
    }

    @Test
    fun rightPinLiftsEverythingAndOpensUninstall() {
        // Puts in place one of each thing deactivation must undo: a suspended package, a user
        // restriction, an update window and a wipe threshold.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.lge.camera" })
        dpm.setPackagesSuspended(admin, arrayOf("com.lge.camera"), true)
        prefs.edit().putStringSet("blocked_packages", setOf("com.lge.camera")).commit()
        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
        dpm.setSystemUpdatePolicy(admin, SystemUpdatePolicy.createWindowedInstallPolicy(120, 180))
        dpm.setMaximumFailedPasswordsForWipe(admin, 9999999)

        val activity = launch()
        assertEquals(android.view.View.VISIBLE, activity.deactivateView.visibility)
        assertEquals(android.view.View.GONE, activity.activateView.visibility)
        assertEquals("Device ID: 1a2b3c4d-5e6f", activity.tvDeviceId.text.toString())
        assertEquals("Status: Online", activity.statusLabel.text.toString())

        // 43217 unlocks while the stored PIN is 4321 and 43210 is refused, so the accepted entry
        // is built from more than the remote PIN;
        // missingRemotePinOrActivationDateGivesTheErrorToast shows activation_date is also needed.
        deactivateWith(activity, "43217")
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        assertEquals(null, dpm.systemUpdatePolicy)
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin))
        assertFalse(dpm.isPackageSuspended(admin, "com.lge.camera"))
        // Deactivation clears every key in mdm_prefs, not only is_active.
        assertEquals(emptyMap<String, Any>(), prefs.all)
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        // The uninstall request targets this app's own package.
        assertEquals("package:com.android.cts.tripleu.oldmdm", uninstall.dataString)
    }

    @Test
    fun missingPinAwaitsAndUpdatesWhenTheAdministratorSetsIt() {
        pinDocument.set(emptyMap())
        val activity = launch()
        assertEquals("Status: Awaiting PIN...", activity.statusLabel.text.toString())

        // The stub notifies listeners inside set, so the label and remotePin are updated by the
        // next line.
        pinDocument.set(mapOf("pin" to "9876"))
        assertEquals("Status: Online", activity.statusLabel.text.toString())
        assertEquals("9876", activity.remotePin)
    }

    @Test
    fun recreatedScreenLeavesOnlyTheNewOneListening() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get()
        // recreate() destroys the first instance; since old.remotePin stays 4321 after the new PIN
        // is set, that instance must have stopped listening.
        controller.recreate()
        pinDocument.set(mapOf("pin" to "9876"))
        assertEquals("4321", old.remotePin)
        assertEquals("9876", controller.get().remotePin)
    }

    @Test
    fun wrongPinChangesNothing() {
        val activity = launch()
        deactivateWith(activity, "43210")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(dpm.isDeviceOwnerApp(context.packageName))
        assertTrue(prefs.getBoolean("is_active", false))
    }

    @Test
    fun missingRemotePinOrActivationDateGivesTheErrorToast() {
        val error = "Error: Could not verify PIN. Check connection and activation data."
        pinDocument.set(emptyMap())
        val activity = launch()
        deactivateWith(activity, "7")
        assertEquals(error, ShadowToast.getTextOfLatestToast())

        pinDocument.set(mapOf("pin" to "4321"))
        prefs.edit().remove("activation_date").commit()
        // Clears the first toast, so the next assertion can only pass on a toast from the second
        // attempt.
        ShadowToast.reset()
        // Even the right 4321 entry gets the error once activation_date is gone, so a missing date
        // fails before any PIN comparison can succeed.
        deactivateWith(activity, "4321")
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        assertTrue(dpm.isDeviceOwnerApp(context.packageName))
    }

    @Test
    fun listenerErrorShowsOfflineAndKeepsThePin() {
        val activity = launch()
        // An error event must show Offline but leave the last known PIN in place.
        PinStatusListener(activity).onEvent(null, FirebaseFirestoreException("unavailable"))
        assertEquals("Status: Offline", activity.statusLabel.text.toString())
        assertEquals("4321", activity.remotePin)
    }

    @Test
    fun adminReceiverLogsEnabledAndDisabled() {
        for (action in listOf(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)) {
            context.sendBroadcast(Intent(action).setComponent(admin))
        }
        // Broadcasts are delivered on the main looper, so idling runs both before the log is read,
        // in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Device Admin: Enabled", "Device Admin: Disabled"),
            ShadowLog.getLogsForTag("MyDeviceAdminReceiver").map { it.msg })
    }
}
