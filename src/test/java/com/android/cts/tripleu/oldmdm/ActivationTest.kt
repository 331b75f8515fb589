/*
 * Robolectric tests of the activate path of MainActivity, run with this app as device owner and
 * Firebase signed out. Tests either click activate through launchAndActivate or call the
 * activity's callbacks directly. They then check the toasts, mdm_prefs, the registered_devices
 * document in the in-process Firestore, and the policy state left in DevicePolicyManager and
 * UserManager. Together they fix the order of steps: network check, anonymous sign-in, phone
 * permission, then the device write, the restrictions and finish.
 */
package com.android.cts.tripleu.oldmdm

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.os.UserManager
import android.telephony.TelephonyManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import mdm.ui.RegistrationCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val admin = ComponentName(context, MyDeviceAdminReceiver::class.java)
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    /**
     * The same preference file the activity keeps its state in, so tests can seed switches and
     * read back device_id, activation_date, blocked_packages and is_active.
     */
    private val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)

    /**
     * FirebaseAuth.getInstance() is one object for the whole process, so signing out here keeps a
     * user from an earlier test from leaking in; noNetworkOnlyToasts relies on currentUser
     * starting null.
     */
    @Before
    fun deviceOwnerSignedOut() {
        shadowOf(dpm).setDeviceOwner(admin)
        FirebaseAuth.getInstance().signOut()
    }

    private fun launchAndActivate(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.btnActivate.performClick()
        // Runs what the click posted to the main thread, so asynchronous steps have finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun activationRegistersTheDeviceAndAppliesRestrictions() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.lge.camera" })
        // Granting READ_PHONE_STATE up front lets activation go straight to registration instead
        // of the permission request checked in
        // missingPhonePermissionIsRequestedAndNothingRegistered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        telephony.setDeviceId("356938035643809")
        telephony.setLine1Number("5550100")
        prefs.edit().putBoolean("switch_browser", true).putBoolean("switch_camera", true).commit()

        val activity = launchAndActivate()

        // The activity stores a device id of 13 characters, the same length as 1a2b3c4d-5e6f,
        // which DeactivationTest seeds.
        val deviceId = prefs.getString("device_id", null)!!
        assertEquals(13, deviceId.length)
        var stored: DocumentSnapshot? = null
        // The stub Firestore calls the listener before addSnapshotListener returns, so stored is
        // already filled at the next line.
        FirebaseFirestore.getInstance().collection("registered_devices").document(deviceId)
            .addSnapshotListener { value, _ -> stored = value }
        assertEquals(deviceId, stored!!.get("deviceId"))
        // The same timestamp string must be in the preferences and in the document, in the
        // yyyy-MM-dd HH:mm:ss form the next regex checks.
        assertEquals(prefs.getString("activation_date", null), stored!!.get("activationDate"))
        assertTrue((stored!!.get("activationDate") as String).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("356938035643809", stored!!.get("imei"))
        assertEquals("5550100", stored!!.get("phoneNumber"))
        assertEquals(Build.MODEL, stored!!.get("model"))
        assertEquals("MDM Activated.", ShadowToast.getTextOfLatestToast())

        val userManager = context.getSystemService(UserManager::class.java)
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER))
        // SystemUpdatePolicy windows count minutes after midnight, so 120 to 180 asks for installs
        // between 02:00 and 03:00.
        assertEquals(120, dpm.systemUpdatePolicy!!.installWindowStart)
        assertEquals(180, dpm.systemUpdatePolicy!!.installWindowEnd)
        assertEquals(9999999, dpm.getMaximumFailedPasswordsForWipe(admin))
        assertTrue(dpm.isPackageSuspended(admin, "com.android.chrome"))
        assertTrue(dpm.isPackageSuspended(admin, "com.lge.camera"))
        // The blocked set also names packages never installed here, org.chromium.chrome and
        // com.android.camera2, so it is recorded apart from what suspension could reach.
        val blocked = prefs.getStringSet("blocked_packages", null)!!
        assertTrue(blocked.containsAll(listOf("com.android.chrome", "org.chromium.chrome", "com.android.camera2")))
        assertFalse(blocked.contains("com.lge.email"))
        assertTrue(prefs.getBoolean("is_active", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noNetworkOnlyToasts() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        launchAndActivate()
        assertEquals("Activation requires an internet connection.", ShadowToast.getTextOfLatestToast())
        // No signed-in user shows that the network check stops activation before anonymous
        // sign-in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun missingPhonePermissionIsRequestedAndNothingRegistered() {
        val activity = launchAndActivate()
        // Sign-in has happened by now, so the permission check comes after it and before anything
        // is written to device_id.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0])
        assertNull(prefs.getString("device_id", null))
    }

    @Test
    fun deniedPermissionToastsAndGrantedRegisters() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calling the result callback directly skips the click; 101 is the request code the
        // activity used in the previous test.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Phone permission is required to register the device.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("device_id", null))

        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(prefs.getString("device_id", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedWriteToasts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drives the failure branch of the write callback directly, since writes to the stub
        // Firestore always succeed.
        RegistrationCallback<Void>(activity, 1).onFailure(Exception("write refused"))
        assertEquals("Failed to register device. Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
