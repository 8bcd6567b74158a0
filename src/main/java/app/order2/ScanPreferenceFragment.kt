/*
 * Shows one of two preference screens, chosen by the "scan" argument. In scan mode it loads the
 * decode preferences and listens for shared-preference changes so the last checked box cannot be
 * unchecked; the listener is removed in onDestroy. Otherwise it loads the qcpreferences screen and
 * syncs each checkbox with the user prefs. Each checkbox's paired "_value" list is enabled only
 * while the box is checked, and both are saved through PrefsUtil.
 */
package app.order2

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import app.order3.AppUtil
import app.order3.PrefsUtil
import com.fensatra.resources.R

class ScanPreferenceFragment : PreferenceFragment(),SharedPreferences.OnSharedPreferenceChangeListener{
    private var scanMode = false
    private var checkBoxes:Array<CheckBoxPreference>? = null
    /**
     * When at most one box is checked, the checked ones are disabled and all others enabled. For
     * example, with A checked and B unchecked, A is locked and B stays usable.
     */
    private fun refreshEnabledStates(){
        val checkedList = checkBoxes!!.filter { it.isChecked }
        val disable = checkedList.size <= 1
        checkBoxes!!.forEach {
            it.isEnabled = !(disable && checkedList.contains(it))
        }
    }
    private fun findCheckBoxes(screen: PreferenceScreen, vararg keys: String):Array<CheckBoxPreference>{
        // Throws if a key is missing or is not a CheckBoxPreference.
        return Array(keys.size){ i->
            screen.findPreference(keys[i]) as CheckBoxPreference
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scan mode is the default when the argument is absent.
        scanMode = arguments.getBoolean("scan", true)
        if(scanMode) {
            addPreferencesFromResource(R.xml.preferences)
            preferenceScreen.run {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this@ScanPreferenceFragment)
                checkBoxes = findCheckBoxes(this, "preferences_decode_1D")
            }
            // Sets the initial enabled states before any change event arrives.
            refreshEnabledStates()
        }else {
            addPreferencesFromResource(R.xml.qcpreferences)
            preferenceScreen.run {
                checkBoxes = findCheckBoxes(this, "check_box_less_ctrl", "check_box_more_ctrl")
                checkBoxes!!.forEach {
                    // The checked state comes from the user prefs rather than the screen's own
                    // storage.
                    it.isChecked = PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(activity), it.key)
                    (findPreference(it.key + "_value") as? ListPreference).run{
                        this?.isEnabled = it.isChecked
                        // Saves the new state to the user prefs and enables or disables the paired
                        // list. Returning true lets the checkbox accept the change.
                        it.setOnPreferenceChangeListener { preference, newValue ->
                            PrefsUtil.putValue(activity,preference.key, newValue as Boolean)
                            this?.isEnabled = newValue
                            true
                        }
                        this?.setOnPreferenceChangeListener { preference, newValue ->
                            PrefsUtil.putValue(activity,preference.key,AppUtil.toInt(newValue))
                            true
                        }
                    }
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        refreshEnabledStates()
    }

    override fun onDestroy() {
        if (scanMode) {
            // Only scan mode registered the listener, so only scan mode unregisters it.
            preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }
}
