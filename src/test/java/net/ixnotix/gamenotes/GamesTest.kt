/*
 * Drives the game list in MainActivity under Robolectric against the real Room database, which
 * each test finds seeded with the locked guide game. Games are inserted through addGame, and
 * dialogs are answered through the TestSupport helpers. waitUntil idles the looper until LiveData
 * updates reach the list. JUnit builds a new instance for each test, so each test gets its own
 * activity, and tearDown drops the database singleton.
 */
package net.ixnotix.gamenotes

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val list = activity.recycler(R.id.recyclerGames)

    @After fun tearDown() = resetDatabase()

    /**
     * Each row is shown as title/platform, such as "Doom/PC", since addGame always uses the
     * platform PC.
     */
    private fun shown() = list.rows().map {
        it.findViewById<TextView>(R.id.textTitle).text.toString() + "/" +
            it.findViewById<TextView>(R.id.textPlatform).text
    }

    private fun row(title: String) = list.rows().first { it.findViewById<TextView>(R.id.textTitle).text == title }

    @Test fun listsSystemGamesFirstThenTitlesAndFollowsTheDatabase() {
        addGame("Zelda")
        addGame("Asteroids")
        waitUntil { shown().size == 3 }
        // The guide comes first and the rest sort by title, even though Zelda was inserted before
        // Asteroids.
        assertEquals(listOf("GameNotes Guide/All", "Asteroids/PC", "Zelda/PC"), shown())
    }

    @Test fun addsAGameWithATitleOnly() {
        activity.findViewById<android.view.View>(R.id.fabAdd).performClick()
        // Confirming the empty first dialog must add nothing, and the second title " Doom " must
        // be stored trimmed.
        latestDialog().click(BUTTON_POSITIVE)
        activity.findViewById<android.view.View>(R.id.fabAdd).performClick()
        latestDialog().apply { edit(R.id.editTitle, " Doom "); edit(R.id.editPlatform, "DOS") }.click(BUTTON_POSITIVE)
        waitUntil { shown().size == 2 }
        assertEquals(listOf("GameNotes Guide/All", "Doom/DOS"), shown())
    }

    @Test fun editsTheSameGameAndKeepsItOnABlankTitle() {
        val id = addGame("Doom")
        waitUntil { shown().size == 2 }
        row("Doom").performLongClick()
        // Item 0 of the long-press menu is edit and item 1 is delete.
        latestDialog().clickItem(0)
        val dialog = latestDialog()
        assertEquals("Doom", dialog.findViewById<TextView>(R.id.editTitle)!!.text.toString())
        // A blank title must leave the game as it was, so Doom is still there to long-press.
        dialog.apply { edit(R.id.editTitle, " ") }.click(BUTTON_POSITIVE)
        row("Doom").performLongClick()
        latestDialog().clickItem(0)
        latestDialog().apply { edit(R.id.editTitle, "Doom II") }.click(BUTTON_POSITIVE)
        waitUntil { shown().contains("Doom II/PC") }
        // The unchanged id shows that the row was updated rather than a new game inserted.
        assertEquals(id, (list.adapter as GameAdapter).currentList.single { it.title == "Doom II" }.id)
        assertEquals(2, shown().size)
    }

    @Test fun deletesAGameWithItsNotesAfterConfirmation() {
        val noteId = addNote(addGame("Doom"), "Secrets")
        waitUntil { shown().size == 2 }
        row("Doom").performLongClick()
        latestDialog().clickItem(1)
        // Cancelling the first confirmation must keep the game, or the second long-press would
        // find no Doom row.
        latestDialog().click(BUTTON_NEGATIVE)
        row("Doom").performLongClick()
        latestDialog().clickItem(1)
        latestDialog().click(BUTTON_POSITIVE)
        waitUntil { shown().size == 1 }
        // The note goes with its game through the cascade on Note's foreign key.
        assertNull(note(noteId))
    }

    @Test fun opensTheNotesOfATappedGame() {
        val id = addGame("Doom")
        waitUntil { shown().size == 2 }
        row("Doom").performClick()
        // Robolectric only records the started intent, so its target and extras are checked
        // directly.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getLongExtra("extra_game_id", -1))
        assertEquals("Doom", started.getStringExtra("extra_game_title"))
    }

    @Test fun systemGameOnlyShowsThatItIsLocked() {
        waitUntil { shown().size == 1 }
        row("GameNotes Guide").performLongClick()
        val dialog = latestDialog()
        assertEquals("System entries cannot be modified or deleted.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // A locked game gets a message and no edit or delete list.
        assertNull(dialog.listView)
        dialog.click(BUTTON_POSITIVE)
        waitUntil { shown() == listOf("GameNotes Guide/All") }
    }
}
