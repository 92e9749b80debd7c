package net.ixnotix.gamenotes

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    @After fun tearDown() = resetDatabase()

    @Test fun listsSeededGame() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.recycler(R.id.recyclerGames)
        waitUntil { list.rows().isNotEmpty() }
        assertEquals("GameNotes Guide", list.rows()[0].findViewById<TextView>(R.id.textTitle).text.toString())
    }
}
