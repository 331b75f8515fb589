/*
 * Robolectric tests of which screen MainActivity shows and how its activate screen keeps the
 * policy switches in mdm_prefs. Without device ownership only the setup view with the adb command
 * appears. As device owner the activate view appears, and each switch starts from its own
 * preference key and writes back to that key when toggled.
 */
package com.android.cts.tripleu.oldmdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun notDeviceOwnerShowsOnlySetupWithTheAdbCommand() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.setupView.visibility)
        assertEquals(View.GONE, activity.activateView.visibility)
        assertEquals(View.GONE, activity.deactivateView.visibility)
        assertTrue(activity.setupInstructions.text.endsWith(
            "adb shell dpm set-device-owner com.android.cts.tripleu.oldmdm/.MyDeviceAdminReceiver"))
    }

    @Test
    fun activateScreenRestoresSwitchesAndSavesEachOwnKey() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(context, MyDeviceAdminReceiver::class.java))
        val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        // Only switch_camera is seeded, so after launch the camera switch is on and the radio
        // switch keeps its default off.
        prefs.edit().putBoolean("switch_camera", true).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.setupView.visibility)
        assertEquals(View.VISIBLE, activity.activateView.visibility)
        assertEquals(View.GONE, activity.deactivateView.visibility)
        assertTrue(activity.switchCamera.isChecked)
        assertFalse(activity.switchRadio.isChecked)

        activity.switchRadio.isChecked = true
        activity.switchCamera.isChecked = false
        assertTrue(prefs.getBoolean("switch_radio", false))
        assertFalse(prefs.getBoolean("switch_camera", true))
        // switch_texting was never touched, so toggling the other two switches must not turn it
        // on.
        assertFalse(prefs.getBoolean("switch_texting", false))
    }
}
