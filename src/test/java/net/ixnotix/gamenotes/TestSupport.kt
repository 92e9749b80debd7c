package net.ixnotix.gamenotes

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until check holds: Room's writes reach the screen after several hops. */
fun waitUntil(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** The rows a RecyclerView shows, laid out as on a phone screen. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it) }
}

fun Activity.recycler(id: Int): RecyclerView = findViewById(id)

fun db() = AppDatabase.get(RuntimeEnvironment.getApplication())

fun addGame(title: String) = runBlocking { db().gameDao().insert(Game(title = title, platform = "PC")) }

fun addNote(gameId: Long, title: String) =
    runBlocking { db().noteDao().insert(Note(gameId = gameId, title = title, content = "$title text")) }

fun note(id: Long) = runBlocking { db().noteDao().getById(id) }

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.edit(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

fun AlertDialog.clickItem(position: Int) = listView!!.performItemClick(null, position, 0)

fun AlertDialog.click(button: Int) {
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the activity that from last asked for, as Android would; it must be a T. */
inline fun <reified T : Activity> follow(from: Activity) = shadowOf(from).nextStartedActivity.let {
    assertEquals(T::class.java.name, it.component!!.className)
    Robolectric.buildActivity(T::class.java, it).setup()
}

/** Each test has new app files, so the process-wide database of the last test is dropped. */
fun resetDatabase() {
    AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
