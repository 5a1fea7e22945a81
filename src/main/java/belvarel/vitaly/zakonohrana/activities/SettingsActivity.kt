/*
 * Lets the user turn the double-back exit on or off with a switch that fills the whole screen. The
 * switch reads and writes a boolean in the default shared preferences, under the key held in the
 * EXIT_PREF string resource.
 */
package belvarel.vitaly.zakonohrana.activities

import android.os.Bundle
import android.view.ViewGroup.LayoutParams

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import belvarel.vitaly.zakonohrana.R
import belvarel.vitaly.zakonohrana.services.getSharedPrefBoolean
import belvarel.vitaly.zakonohrana.services.setSharedPrefBoolean

/** One switch for EXIT_PREF: when on, MainActivity leaves on a second back press instead of asking. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val exitPref = getString(R.string.EXIT_PREF)

        setContentView(SwitchCompat(this).apply {
            text = "Выход из приложения двойным нажатием «Назад»"
            setPadding(48, 48, 48, 48)
            // A key that was never written reads false, so the switch starts off.
            isChecked = getSharedPrefBoolean(exitPref, applicationContext)
            // It writes on every toggle, so leaving the screen needs no save step.
            setOnCheckedChangeListener { _, isChecked -> setSharedPrefBoolean(exitPref, isChecked, applicationContext) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
