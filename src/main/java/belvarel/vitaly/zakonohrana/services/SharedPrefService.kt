/*
 * Thin wrappers that read and write single boolean and long values in the app's default shared
 * preferences. Each call fetches the preferences anew from the given context.
 */
package belvarel.vitaly.zakonohrana.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

// The app's default shared preferences; a key that was never set reads false or 0.

private fun sharedPref(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

fun getSharedPrefBoolean(key: String, context: Context): Boolean = sharedPref(context).getBoolean(key, false)

fun setSharedPrefBoolean(key: String, value: Boolean, context: Context) {
    // apply() updates the in-memory values at once and writes to disk in the background.
    sharedPref(context).edit().putBoolean(key, value).apply()
}

fun getSharedPrefLong(key: String, context: Context): Long = sharedPref(context).getLong(key, 0)

fun setSharedPrefLong(key: String, value: Long, context: Context) {
    sharedPref(context).edit().putLong(key, value).apply()
}
