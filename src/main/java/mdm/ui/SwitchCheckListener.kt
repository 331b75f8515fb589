/*
 * Stores one toggle's state in shared preferences, under a key chosen by index.
 */
package mdm.ui

import android.content.SharedPreferences
import android.widget.CompoundButton

class SwitchCheckListener(
    private val editor: SharedPreferences.Editor,
    private val index: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (index) {
            // Indexes 0 to 4 map to fixed keys, and any other value, including a negative one,
            // falls through to switch_texting. apply() writes asynchronously, unlike commit().
            0 -> editor.putBoolean("switch_radio", isChecked).apply()
            1 -> editor.putBoolean("switch_video", isChecked).apply()
            2 -> editor.putBoolean("switch_camera", isChecked).apply()
            3 -> editor.putBoolean("switch_browser", isChecked).apply()
            4 -> editor.putBoolean("switch_email", isChecked).apply()
            else -> editor.putBoolean("switch_texting", isChecked).apply()
        }
    }
}
