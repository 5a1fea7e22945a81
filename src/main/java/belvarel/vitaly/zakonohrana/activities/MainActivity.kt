/*
 * Builds and runs the home screen. On creation it fills the header from getDatabaseActual, starts
 * a background check of getDateUpdate that can reveal an update marker, and wires the navigation
 * drawer, bottom buttons and options menu to other activities and dialogs. The marker's state is
 * shared between that background check and checkUpdateCircle, which stores the seen date and hides
 * the marker when the links screen is opened. The back key first closes the open drawer, then
 * either asks for a second press or shows a confirm dialog, depending on a boolean preference.
 * Dialogs go through one field, so onDestroy can dismiss the last one created.
 */
package belvarel.vitaly.zakonohrana.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import belvarel.vitaly.zakonohrana.BuildConfig
import belvarel.vitaly.zakonohrana.R
import belvarel.vitaly.zakonohrana.adapters.NavigationAdapter
import belvarel.vitaly.zakonohrana.adapters.getNavigationItems
import belvarel.vitaly.zakonohrana.classes.NavigationClass
import belvarel.vitaly.zakonohrana.listeners.OnNavigationClickListener
import belvarel.vitaly.zakonohrana.services.getDatabaseActual
import belvarel.vitaly.zakonohrana.services.getDateUpdate
import belvarel.vitaly.zakonohrana.services.getSharedPrefBoolean
import belvarel.vitaly.zakonohrana.services.getSharedPrefLong
import belvarel.vitaly.zakonohrana.services.phantomCreateDb
import belvarel.vitaly.zakonohrana.services.setSharedPrefLong

class MainActivity : AppCompatActivity() {

    /**
     * Armed by the first back press when the double-press exit preference is on, and a later press
     * while true finishes the activity. It has no timeout, and only onResume clears it, so
     * returning to this screen always needs two presses again.
     */
    private var exitEnable = false
    /**
     * Holds the most recently created dialog from noAdsLink, likeOrNot or onBackPressed. Each new
     * dialog replaces the reference, so onDestroy dismisses only the latest one.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        phantomCreateDb(applicationContext)

        // Hidden first, so the marker only becomes visible if the background check below finds a
        // new date.
        findViewById<TextView>(R.id.updateCircle).visibility = View.GONE

        // Show the update marker when the data update date differs from the last one seen
        doAsync {

            val updateDate = getDateUpdate(applicationContext)

            // Compares the update date in epoch milliseconds with the value stored by
            // checkUpdateCircle, e.g. stored 1000 and fetched 2000 shows the marker. A null date
            // leaves it hidden.
            if(updateDate != null && updateDate.time != getSharedPrefLong(applicationContext.getString(R.string.CHANGES_PREF), applicationContext)) {
                uiThread {
                    // `it` is the activity passed by Anko's uiThread, so the view lookup runs on
                    // the main thread rather than the background one.
                    it.findViewById<TextView>(R.id.updateCircle).visibility = View.VISIBLE
                }
            }
        }

        // Read on the main thread. When it is null, only the error text is set, and appBigName
        // keeps whatever the layout gives it.
        val dataBase = getDatabaseActual(applicationContext)

        if(dataBase == null) {
            findViewById<TextView>(R.id.appChangeName).text = "ошибка загрузки данных"
        }

        if(dataBase != null) {

            findViewById<TextView>(R.id.appBigName).text = dataBase.shortName

            // Both dates use the default locale's SHORT date style, so their look follows the
            // device language.
            val dateChangesText = "(с последними изменениями от ${DateFormat.getDateInstance(DateFormat.SHORT).format(dataBase.dateChange)}, вступили в силу ${DateFormat.getDateInstance(DateFormat.SHORT).format(dataBase.dateEnter)})"

            findViewById<TextView>(R.id.appChangeName).text = dateChangesText
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))

        // Deferred with post until after setSupportActionBar above has run, which is what makes
        // the non-null assertions on supportActionBar hold.
        findViewById<Toolbar>(R.id.main_toolbar).post {

            supportActionBar!!.title = getString(R.string.app_name)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_menu)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.subtitle = "Версия ${BuildConfig.VERSION_NAME}"
        }

        findViewById<RecyclerView>(R.id.mainNavigationMenu).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.mainNavigationMenu).layoutManager = LinearLayoutManager(applicationContext)

        // Items are dispatched by number: negative numbers are service actions and positive ones
        // are content screens, and an unmatched number does nothing. The dialog actions -4 and -2
        // leave the drawer open, while every activity launch closes it afterwards.
        findViewById<RecyclerView>(R.id.mainNavigationMenu).adapter = NavigationAdapter(getNavigationItems(), applicationContext,object : OnNavigationClickListener {

            override fun onClick(navigationClass: NavigationClass) {
                when(navigationClass.number) {

                    -4 -> noAdsLink()

                    -3 -> {
                        startActivity(Intent(applicationContext, ProductActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    -2 -> likeOrNot()

                    -1 -> {
                        startActivity(Intent(applicationContext, SettingsActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    1 -> {
                        startActivity(Intent(applicationContext, ContentActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    2 -> {
                        startActivity(Intent(applicationContext, FavoriteActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    3 -> {
                        startActivity(Intent(applicationContext, HistoryActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    4 -> {
                        startActivity(Intent(applicationContext, SearchActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    5 -> {
                        startActivity(Intent(applicationContext, NoteActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }

                    6 -> {
                        // Called before starting the links screen, so a visible marker is cleared
                        // and its date stored as soon as the user goes to see the updates.
                        checkUpdateCircle()
                        startActivity(Intent(applicationContext, LinksActivity::class.java))
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    }
                }
            }
        })

        // The bottom buttons start the same activities as drawer items 1–5, without touching the
        // drawer.
        findViewById<RelativeLayout>(R.id.articlesButton).setOnClickListener {
            startActivity(Intent(applicationContext, ContentActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.favoriteButton).setOnClickListener {
            startActivity(Intent(applicationContext, FavoriteActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.historyButton).setOnClickListener {
            startActivity(Intent(applicationContext, HistoryActivity::class.java))
        }

        findViewById<ImageView>(R.id.searchBottom).setOnClickListener {
            startActivity(Intent(applicationContext, SearchActivity::class.java))
        }

        findViewById<ImageView>(R.id.editBottom).setOnClickListener {
            startActivity(Intent(applicationContext, NoteActivity::class.java))
        }

        findViewById<ImageView>(R.id.updatesBottom).setOnClickListener {
            // Same marker handling as drawer item 6.
            checkUpdateCircle()
            startActivity(Intent(applicationContext, LinksActivity::class.java))
        }

        findViewById<ImageView>(R.id.likeBottom).setOnClickListener {
            likeOrNot()
        }
    }

    private fun noAdsLink() {

        // Returns null when that package is not installed or has no launch activity, and this
        // choice decides between opening the app and opening its store page.
        val launchIntent = packageManager.getLaunchIntentForPackage("belvarel.vitaly.zakonohrananoads")

        if(launchIntent != null) {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Реклама")
            builder.setMessage("Открыть приложение Закон о частной охране (без рекламы)?")
            // The launch intent captured above is started directly. The negative button has an
            // empty handler, so it only closes the dialog.
            builder.setPositiveButton("ДА"){ dialog, which ->
                startActivity(launchIntent)
            }

            builder.setNegativeButton("НЕТ"){_,_ ->}
            dialog = builder.create()
            dialog?.show()

        } else {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Открыть страницу приложения Закон о частной охране (без рекламы) в магазине Google Play?")

            builder.setPositiveButton("ДА") { dialogInterface: DialogInterface, i: Int ->

                val uri: Uri = Uri.parse(getString(R.string.market_noads_link))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store screen out of the back stack once it is left, and
                // MULTIPLE_TASK lets it open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                // Any exception from the store URI, such as no app handling it, falls back to the
                // web link. A failure of that fallback is not caught here.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_noads_link))))
                }
            }

            builder.setNegativeButton("НЕТ"){_,_ ->}
            dialog = builder.create()
            dialog?.show()
        }
    }

    private fun checkUpdateCircle() {

        // Acts only while the marker is visible, so the date lookup is skipped when nothing new
        // was found. If getDateUpdate now returns null, the marker stays visible.
        if(findViewById<TextView>(R.id.updateCircle).visibility == View.VISIBLE) {

            val dateInfo = getDateUpdate(applicationContext)

            if (dateInfo != null) {

                // Stores the same millisecond value that onCreate compares against, so the marker
                // stays hidden on later launches until the update date changes.
                setSharedPrefLong(applicationContext.getString(R.string.CHANGES_PREF), dateInfo.time, applicationContext)
                findViewById<TextView>(R.id.updateCircle).visibility = View.GONE
            }
        }
    }

    private fun likeOrNot() {

        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Пожалуйста, оцените приложение")
        builder.setMessage("Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")

        // Opens the store page with the same flag and fallback pattern as noAdsLink, but with the
        // rating links.
        builder.setPositiveButton("ОЦЕНИТЬ") { dialogInterface: DialogInterface, i: Int ->

            val uri: Uri = Uri.parse(getString(R.string.market_link))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

            try {
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_link))))
            }
        }

        builder.setNeutralButton("НЕ ПОНРАВИЛОСЬ") { dialogInterface: DialogInterface, i: Int ->

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
            val subject = String.format(Locale.getDefault(),
                "Приложение не понравилось, ${getString(R.string.app_name)}, версия - ${BuildConfig.VERSION_NAME}")
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Only ActivityNotFoundException is caught here, shown as a short toast.
            try {
                startActivity(Intent.createChooser(emailIntent, "Отправить email..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT).show()
            }
        }

        dialog = builder.create()
        dialog?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.main_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when(item.itemId) {

            R.id.action_ads -> {
                noAdsLink()
                true
            }

            R.id.action_apps -> {
                startActivity(Intent(applicationContext, ProductActivity::class.java))
                true
            }

            R.id.action_about -> {
                startActivity(Intent(applicationContext, AboutActivity::class.java))
                true
            }

            // The toolbar's home button, set to the menu icon in onCreate, toggles the start
            // drawer.
            android.R.id.home -> {

                if(findViewById<DrawerLayout>(R.id.mainDrawer).isDrawerOpen(Gravity.START)) {
                    findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                } else {
                    findViewById<DrawerLayout>(R.id.mainDrawer).openDrawer(Gravity.START)
                }

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters: an open drawer absorbs the press first, and only a press with the drawer
     * closed reaches the exit logic. A failure while checking the drawer is logged and the exit
     * logic still runs.
     */
    override fun onBackPressed() {

        try {
            if (findViewById<DrawerLayout>(R.id.mainDrawer).isDrawerOpen(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                return
            }

        } catch (exc: Exception) {
            Log.d("TISOHRANA", "Ошибка закрытия главного меню", exc)
        }

        // With the preference on, exiting takes two presses. With it off, a Yes/No dialog is shown
        // instead.
        if(getSharedPrefBoolean(getString(R.string.EXIT_PREF), applicationContext)) {

            if (exitEnable) {
                closeApp()
            } else {
                exitEnable = true
                Toast.makeText(this, "Нажмите снова, чтобы выйти", Toast.LENGTH_SHORT).show()
            }
        } else {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выйти из приложения?")

            builder.setPositiveButton("Да"){ dialog, which ->
                closeApp()
            }

            // A null listener just dismisses the dialog, so No leaves the activity open.
            builder.setNegativeButton("Нет", null)
            dialog = builder.create()

            if(dialog != null) {
                dialog?.show()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun closeApp() {finish()}

    /**
     * The hardware menu key toggles the drawer the same way the home button does, and returns true
     * so the key counts as consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return when(keyCode) {

            KeyEvent.KEYCODE_MENU -> {

                try {
                    if (findViewById<DrawerLayout>(R.id.mainDrawer).isDrawerOpen(Gravity.START)) {
                        findViewById<DrawerLayout>(R.id.mainDrawer).closeDrawer(Gravity.START)
                    } else {
                        findViewById<DrawerLayout>(R.id.mainDrawer).openDrawer(Gravity.START)
                    }

                } catch (exc: Exception) {
                    Log.d("TISOHRANA", "Ошибка закрытия/открытия главного меню", exc)
                }

                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        return when {

            // The menu key is routed straight to onKeyDown or onKeyUp by action, bypassing
            // super.dispatchKeyEvent for that key. All other keys, and a null event, use default
            // dispatch.
            event != null && event.keyCode == KeyEvent.KEYCODE_MENU -> {

                if (event.action == KeyEvent.ACTION_DOWN) onKeyDown(event.keyCode, event) else onKeyUp(event.keyCode, event)
            }

            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the first back press, so a press made before leaving the screen cannot count
        // toward exiting after return.
        exitEnable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the last dialog, if any, so it does not stay attached to the destroyed window.
        dialog?.dismiss()
    }
}
