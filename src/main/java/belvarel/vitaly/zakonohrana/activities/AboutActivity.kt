/*
 * Shows the app's name and, on the next line, its build version name in one padded 18sp text view
 * that fills the whole screen, with no layout file.
 */
package belvarel.vitaly.zakonohrana.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import belvarel.vitaly.zakonohrana.BuildConfig
import belvarel.vitaly.zakonohrana.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(TextView(this).apply {
            text = "${getString(R.string.app_name)}\nВерсия ${BuildConfig.VERSION_NAME}"
            textSize = 18f
            setPadding(48, 48, 48, 48)
        })
    }
}
