/*
 * Robolectric tests that drive MainActivity through its buttons, drawer, options menu, keys and
 * dialogs. They check the texts it fills from the database and the intents it starts. Database
 * changes must come before launch(), because the activity reads the database at start. Started
 * intents are taken one at a time from the shadow's queue; dialogs and toasts come from
 * Robolectric's latest-shown records.
 */
package belvarel.vitaly.zakonohrana.activities

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import java.time.Duration

import org.jetbrains.anko.asyncExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import belvarel.vitaly.zakonohrana.R
import belvarel.vitaly.zakonohrana.adapters.NavigationAdapter
import belvarel.vitaly.zakonohrana.adapters.getNavigationItems
import belvarel.vitaly.zakonohrana.services.DatabaseHelper
import belvarel.vitaly.zakonohrana.services.phantomCreateDb

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The empty task is queued behind any doAsync work from startup, and the stub runs tasks in
     * order on one thread, so get() returns only after that work. idle() then runs the uiThread
     * blocks it posted. Idling first would leave those posts unrun.
     */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        asyncExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Runs one statement on the table before launch, binding the values to the ? marks in order.
     * phantomCreateDb makes sure the table and its sample row exist first.
     */
    private fun changeDatabase(sql: String, vararg values: String) {
        phantomCreateDb(app)
        DatabaseHelper(app).use { it.writableDatabase.execSQL(sql, values) }
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.marker() = findViewById<View>(R.id.updateCircle).visibility

    /**
     * Pops the oldest intent not yet taken, so each call matches one start, in order. When none
     * are left it gives null, and opened() then fails on the !!.
     */
    private fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity

    private fun MainActivity.opened(): String = started().component!!.className

    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    /**
     * Thirty steps of 20 ms move the looper clock 600 ms and draw a frame after each step. That is
     * enough for an opening or closing slide to finish before the state is read.
     */
    private fun MainActivity.drawerOpen(): Boolean {
        // The drawer only slides while it is drawn.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            window.decorView.draw(canvas)
        }
        return findViewById<DrawerLayout>(R.id.mainDrawer).isDrawerOpen(Gravity.START)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The dialog delivers the button's listener and its own dismissal as main-looper messages, so
     * idling is what actually runs them.
     */
    private fun clickDialog(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    private fun content(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun mainScreenShowsTheLawFromTheDatabase() {
        // 2024-03-05 and 2024-04-06 must show as 3/5/24 and 4/6/24. That is the
        // month/day/two-digit-year short form under Robolectric's default US locale.
        changeDatabase("UPDATE actual SET short_name = ?, date_change = ?, date_enter = ?", "Редакция", "2024-03-05", "2024-04-06")
        val activity = launch()

        assertEquals("Закон о частной охране", activity.supportActionBar!!.title)
        assertEquals("Версия 2.1.7", activity.supportActionBar!!.subtitle)
        assertEquals("Редакция", activity.text(R.id.appBigName))
        assertEquals("(с последними изменениями от 3/5/24, вступили в силу 4/6/24)", activity.text(R.id.appChangeName))
    }

    @Test
    fun withoutDataTheErrorShowsAndNoMarker() {
        // With no row, readActual gives null for both reads. That is what sends the screen to its
        // fallback texts and hides the marker.
        changeDatabase("DELETE FROM actual")
        val activity = launch()

        assertEquals("ошибка загрузки данных", activity.text(R.id.appChangeName))
        assertEquals("Закон о частной охране", activity.text(R.id.appBigName))
        assertEquals(View.GONE, activity.marker())
    }

    @Test
    fun updateMarkerShowsUntilTheLinksScreenOpens() {
        // On a fresh start with the sample row, the marker shows. The extra launch() checks that
        // opening the links screen hides it for later launches too, so that state outlives this
        // activity.
        val activity = launch()
        assertEquals(View.VISIBLE, activity.marker())

        activity.click(R.id.updatesBottom)
        assertEquals(LinksActivity::class.java.name, activity.opened())
        assertEquals(View.GONE, activity.marker())
        assertEquals(View.GONE, launch().marker())
    }

    @Test
    fun drawerEntriesOpenTheirScreensOrDialogs() {
        val activity = launch()
        val menu = activity.findViewById<RecyclerView>(R.id.mainNavigationMenu)
        val adapter = menu.adapter as NavigationAdapter

        // Each entry is checked through a freshly bound holder rather than the RecyclerView's own
        // children. The drawer is reopened without animation before each tap, because a screen
        // entry closes it.
        getNavigationItems().forEachIndexed { position, item ->
            activity.findViewById<DrawerLayout>(R.id.mainDrawer).openDrawer(Gravity.START, false)
            val holder = adapter.onCreateViewHolder(menu, 0)
            adapter.onBindViewHolder(holder, position)
            assertEquals(item.title, holder.title.text)
            holder.title.performClick()

            if (item.number == -2 || item.number == -4) {
                assertTrue(dialog().isShowing)
                assertTrue(activity.drawerOpen())
            } else {
                // Each screen's title is its drawer entry's word.
                val intent = activity.started()
                assertEquals(item.title, open(Class.forName(intent.component!!.className) as Class<Activity>, intent).title)
                assertFalse(activity.drawerOpen())
            }
        }
        assertEquals(View.GONE, activity.marker())
    }

    @Test
    fun mainButtonsOpenTheirScreens() {
        val activity = launch()
        val buttons = mapOf(R.id.articlesButton to "ContentActivity", R.id.favoriteButton to "FavoriteActivity",
            R.id.historyButton to "HistoryActivity", R.id.searchBottom to "SearchActivity", R.id.editBottom to "NoteActivity",
            R.id.updatesBottom to "LinksActivity")

        for ((button, screen) in buttons) {
            activity.click(button)
            assertEquals(screen, activity.opened().substringAfterLast('.'))
        }
        activity.click(R.id.likeBottom)
        assertEquals("ОЦЕНИТЬ", dialog().getButton(BUTTON_POSITIVE).text)
    }

    @Test
    fun adFreeDialogOpensTheStoreOrTheInstalledApp() {
        val activity = launch()
        activity.menu(R.id.action_ads)
        // With no no-ads app installed, the dialog's positive button opens the store link.
        clickDialog(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.market_noads_link), activity.started().dataString)

        val noAds = ComponentName("belvarel.vitaly.zakonohrananoads", "Main")
        // Registering a launcher activity for the no-ads package makes the same button start that
        // app instead, so the order of the two halves matters.
        shadowOf(app.packageManager).addActivityIfNotPresent(noAds)
        shadowOf(app.packageManager).addIntentFilterForActivity(noAds,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.menu(R.id.action_ads)
        clickDialog(BUTTON_POSITIVE)
        assertEquals(noAds, activity.started().component)
    }

    @Test
    fun ratingDialogOpensTheStoreOrAnEmail() {
        val activity = launch()
        activity.click(R.id.likeBottom)
        clickDialog(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.market_link), activity.started().dataString)

        activity.click(R.id.likeBottom)
        // The neutral button starts a chooser. The mail intent it offers travels as EXTRA_INTENT,
        // with the recipient in EXTRA_EMAIL.
        clickDialog(BUTTON_NEUTRAL)
        val email = activity.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.email_text), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun withoutAStoreAppTheWebLinksOpenAndWithoutMailAToastShows() {
        // With activity checks on, starting an intent that nothing resolves fails. Only an https
        // viewer is registered, so the store intents fall back to their web links and the mail
        // chooser ends in a toast.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val activity = launch()

        activity.menu(R.id.action_ads)
        clickDialog(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.http_noads_link), activity.started().dataString)
        activity.click(R.id.likeBottom)
        clickDialog(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.http_link), activity.started().dataString)
        activity.click(R.id.likeBottom)
        clickDialog(BUTTON_NEUTRAL)
        assertEquals("Не удалось отправить email", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionsMenuOpensScreensAndTogglesTheDrawer() {
        val activity = launch()
        activity.menu(R.id.action_apps)
        assertEquals(ProductActivity::class.java.name, activity.opened())
        activity.menu(R.id.action_about)
        val about = open(AboutActivity::class.java, activity.started())
        assertEquals("Закон о частной охране\nВерсия 2.1.7", (content(about) as TextView).text.toString())

        activity.menu(android.R.id.home)
        assertTrue(activity.drawerOpen())
        activity.menu(android.R.id.home)
        assertFalse(activity.drawerOpen())
    }

    @Test
    fun backClosesTheDrawerThenAsksBeforeLeaving() {
        val activity = launch()
        activity.findViewById<DrawerLayout>(R.id.mainDrawer).openDrawer(Gravity.START, false)
        // With the drawer open, back only closes it. getLatestDialog being null shows that no
        // dialog was shown at any point in this test.
        activity.onBackPressed()
        assertFalse(activity.drawerOpen())
        assertEquals(null, ShadowDialog.getLatestDialog())

        // With the drawer closed and the switch off, back asks first, and the positive answer
        // finishes the activity.
        activity.onBackPressed()
        clickDialog(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuKeyTogglesTheDrawer() {
        val activity = launch()
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        assertTrue(activity.drawerOpen())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertFalse(activity.drawerOpen())
    }

    @Test
    fun settingsSwitchMakesBackLeaveOnTheSecondPressSinceResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val exitSwitch = content(open(SettingsActivity::class.java)) as SwitchCompat
        assertFalse(exitSwitch.isChecked)
        exitSwitch.performClick()
        // A new settings screen reads the switch as checked, so the toggle was stored and not just
        // shown.
        assertTrue((content(open(SettingsActivity::class.java)) as SwitchCompat).isChecked)

        controller.get().onBackPressed()
        assertEquals("Нажмите снова, чтобы выйти", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming restarts the count, so the next back is a first press again and
        // does not finish; the press after it does.
        controller.pause().resume()
        controller.get().onBackPressed()
        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)

        // The old switch view still writes the preference, so clicking it turns the setting off
        // and a fresh launch's back asks again.
        exitSwitch.performClick()
        launch().onBackPressed()
        assertTrue(dialog().isShowing)
    }
}
