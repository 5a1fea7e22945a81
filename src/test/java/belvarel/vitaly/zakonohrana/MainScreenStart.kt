// The start of the app here: Robolectric is its Android host, and this does the host's part. It
// launches the manifest's launcher activity, prints what the main screen shows and writes a
// screenshot to target/main-screen.png. Run: mvn -q test -Dtest=MainScreenStart
package belvarel.vitaly.zakonohrana

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.File

import org.jetbrains.anko.asyncExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import belvarel.vitaly.zakonohrana.adapters.getNavigationItems

/**
 * Native graphics mode makes draw() paint real pixels. The 360x640dp xhdpi qualifier, at two
 * pixels per dp, gives the screenshot a 720x1280 screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry for this package, so the run
        // starts whichever activity the manifest marks. The !! fails if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<AppCompatActivity>, launch).setup().get()
        // The stub executor runs its tasks one at a time, in order, so waiting on an empty task
        // waits for every doAsync the activity queued. Idling the main looper then runs the
        // uiThread blocks that those tasks posted.
        asyncExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()

        println("Toolbar: ${activity.supportActionBar!!.title} | ${activity.supportActionBar!!.subtitle}")
        for (id in listOf(R.id.appBigName, R.id.appChangeName)) println(activity.findViewById<TextView>(id).text)
        println("updateCircle shows: ${activity.findViewById<View>(R.id.updateCircle).visibility == View.VISIBLE}")
        println("Drawer: ${getNavigationItems().joinToString { it.title }}")

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
