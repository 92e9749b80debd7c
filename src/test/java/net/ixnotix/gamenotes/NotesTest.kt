/*
 * Tests the note screens under Robolectric: listing a game's notes, adding and editing in
 * NoteEditActivity, and showing and deleting in NoteDetailActivity. It also covers the two seeded
 * system notes, one plain text and one an HTML asset page with a JavaScript bridge. Activities are
 * built from the intents the app would send, or followed from the one started last. Notes come
 * from addNote, whose content is the title plus " text".
 */
package net.ixnotix.gamenotes

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @After fun tearDown() = resetDatabase()

    /**
     * The extra keys are literal strings and must match NoteActivity's constants.
     */
    private fun notesOf(gameId: Long, title: String = "Doom") = Robolectric.buildActivity(NoteActivity::class.java,
        Intent().putExtra("extra_game_id", gameId).putExtra("extra_game_title", title)).setup().get()

    private fun titles(activity: NoteActivity) =
        activity.recycler(R.id.recyclerNotes).rows().map { it.findViewById<TextView>(R.id.textNoteTitle).text.toString() }

    private fun detail(noteId: Long) = Robolectric.buildActivity(NoteDetailActivity::class.java,
        Intent().putExtra(NoteDetailActivity.EXTRA_NOTE_ID, noteId)).setup()

    /**
     * Joins the action bar title, heading and body with "|", as in "Secrets|Secrets|Secrets text",
     * so one comparison checks all three.
     */
    private fun text(activity: NoteDetailActivity) =
        activity.supportActionBar!!.title.toString() + "|" +
            activity.findViewById<TextView>(R.id.textNoteTitle).text + "|" + activity.findViewById<TextView>(R.id.textNoteBody).text

    /**
     * The two seeded notes are the first note rows of a new database, with ids 1 and 2; searching
     * by title needs no assumption about which is which.
     */
    private fun seeded(title: String) =
        (1L..2L).first { note(it)!!.title == title }

    @Test fun listsOnlyTheGamesNotesUnderItsTitle() {
        val doom = addGame("Doom")
        addNote(doom, "Secrets")
        // Quake's note must not show under Doom.
        addNote(addGame("Quake"), "Rockets")
        val activity = notesOf(doom)
        waitUntil { titles(activity).isNotEmpty() }
        assertEquals(listOf("Secrets"), titles(activity))
        assertEquals("Doom", activity.supportActionBar!!.title)
    }

    @Test fun addsANoteUnderTheGameOnlyWithATitle() {
        val doom = addGame("Doom")
        val notes = notesOf(doom)
        notes.findViewById<View>(R.id.fabAddNote).performClick()
        val edit = follow<NoteEditActivity>(notes).get()
        assertEquals("New Note", edit.supportActionBar!!.title)
        edit.findViewById<View>(R.id.btnSave).performClick()
        // Saving with no title must show the error and keep the screen open.
        assertEquals("Title is required", edit.findViewById<EditText>(R.id.editNoteTitle).error.toString())
        assertFalse(edit.isFinishing)
        edit.findViewById<EditText>(R.id.editNoteTitle).setText("Secrets")
        edit.findViewById<EditText>(R.id.editNoteBody).setText("Wall at E1M1")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        // The notes screen was not reopened, so the new row arrives through its LiveData.
        waitUntil { titles(notes) == listOf("Secrets") }
    }

    @Test fun showsATappedNote() {
        val game = addGame("Doom")
        addNote(game, "Secrets")
        val notes = notesOf(game)
        waitUntil { titles(notes).isNotEmpty() }
        notes.recycler(R.id.recyclerNotes).rows()[0].performClick()
        val activity = follow<NoteDetailActivity>(notes).get()
        waitUntil { text(activity) == "Secrets|Secrets|Secrets text" }
    }

    @Test fun editsTheSameNoteAndShowsItOnReturn() {
        val id = addNote(addGame("Doom"), "Secrets")
        val before = note(id)!!
        val detail = detail(id)
        waitUntil { text(detail.get()).startsWith("Secrets") }
        detail.get().findViewById<View>(R.id.btnEdit).performClick()
        val edit = follow<NoteEditActivity>(detail.get()).get()
        assertEquals("Edit Note", edit.supportActionBar!!.title)
        val title = edit.findViewById<EditText>(R.id.editNoteTitle)
        waitUntil { title.text.toString() == "Secrets" }
        assertEquals("Secrets text", edit.findViewById<EditText>(R.id.editNoteBody).text.toString())
        // Lets the clock move on so the saved updatedAt is strictly greater.
        Thread.sleep(2)
        title.setText("Secret walls")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        val after = note(id)!!
        // Apart from title and updatedAt, every field must be unchanged, which shows the edit
        // updated the same row.
        assertEquals(before.copy(title = "Secret walls", updatedAt = after.updatedAt), after)
        assertTrue(after.updatedAt > before.updatedAt)
        // Returning from the editor is simulated by pause and resume; the detail screen must show
        // the edit afterwards.
        detail.pause().resume()
        waitUntil { text(detail.get()) == "Secret walls|Secret walls|Secrets text" }
    }

    @Test fun deletesANoteAfterConfirmationAndClosesForAMissingNote() {
        val id = addNote(addGame("Doom"), "Secrets")
        val activity = detail(id).get()
        waitUntil { text(activity).startsWith("Secrets") }
        activity.findViewById<View>(R.id.btnDelete).performClick()
        // Cancelling must keep the note, so the second delete finds it.
        latestDialog().click(BUTTON_NEGATIVE)
        activity.findViewById<View>(R.id.btnDelete).performClick()
        latestDialog().click(BUTTON_POSITIVE)
        waitUntil { activity.isFinishing }
        assertNull(note(id))
        // Opening a deleted note's id must close the screen.
        val missing = detail(id).get()
        waitUntil { missing.isFinishing }
    }

    @Test fun systemTextNoteCannotBeChanged() {
        val activity = detail(seeded("Welcome")).get()
        waitUntil { text(activity).startsWith("Welcome|Welcome|Add a game") }
        for (id in listOf(R.id.btnEdit, R.id.btnDelete, R.id.btnAddImage)) {
            // System text notes hide the edit, delete and add-picture controls.
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test fun assetNoteShowsItsPageAndRunsTheTapScript() {
        val activity = detail(seeded("Marking pictures")).get()
        val web = activity.findViewById<WebView>(R.id.webNoteAsset)
        waitUntil { web.visibility == View.VISIBLE }
        // The text, picture and button sections all give way to the page.
        val hidden = listOf(activity.findViewById<View>(R.id.scrollNoteText),
            activity.findViewById<View>(R.id.recyclerImages).parent as View, activity.findViewById<View>(R.id.btnDelete).parent as View)
        assertTrue(hidden.all { it.visibility == View.GONE })
        assertTrue(web.settings.javaScriptEnabled)
        val url = shadowOf(web).lastLoadedUrl
        // The page is loaded through the asset URL, with assetPath as its path.
        assertEquals("file:///android_asset/guide/marking.html", url)
        assertTrue(activity.assets.open("guide/marking.html").reader().readText().contains("<img src=\"map.png\""))
        // Robolectric loads no page, so the finish callback is called by hand. The client must
        // then inject script that sends image taps to Android.onImageTap.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("Android.onImageTap(img.src)"))
    }

    @Test fun tappedAssetPictureOpensOnceCopiedWithoutDelete() {
        val activity = detail(seeded("Marking pictures")).get()
        // This is the object the page sees as Android; its method is invoked by reflection, as the
        // page's script would call it.
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webNoteAsset)).getJavascriptInterface("Android")
        val tap = bridge.javaClass.getMethod("onImageTap", String::class.java)
        tap.invoke(bridge, "https://example.com/map.png")
        // A URL outside the app's assets opens nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        tap.invoke(bridge, "file:///android_asset/guide/map.png")
        val copy = File(activity.filesDir, "asset_images/guide/map.png")
        // The asset is copied into filesDir/asset_images under the same path.
        assertEquals(activity.assets.open("guide/map.png").readBytes().size.toLong(), copy.length())
        copy.setLastModified(1000)
        tap.invoke(bridge, "file:///android_asset/guide/map.png")
        // A second tap must reuse the existing copy, leaving its modified time as set.
        assertEquals(1000, copy.lastModified())
        // Discards the first tap's started intent so follow reads the second one.
        shadowOf(activity).nextStartedActivity
        val viewer = follow<NoteImageActivity>(activity).get()
        assertEquals(copy.absolutePath, viewer.intent.getStringExtra(NoteImageActivity.EXTRA_FILE_PATH))
        // The copy is opened by file path and cannot be deleted from the viewer.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.btnDeleteImage).visibility)
        waitUntil { viewer.findViewById<DrawingView>(R.id.drawingView).getOverlaySnapshot() != null }
        viewer.findViewById<View>(R.id.btnSaveMarkings).performClick()
        // Markings are saved next to the copy, just as they are for attached pictures.
        waitUntil { File("${copy.path}.markup.png").exists() }
    }
}
