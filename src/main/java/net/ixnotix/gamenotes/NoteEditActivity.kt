/*
 * Lets the user create a note for a game or edit an existing one, saving it through the note DAO.
 * onCreate reads a note id from the launching intent; if there is one, it loads that note off the
 * main thread into existingNote and fills the title and body fields. Later, save reads the fields
 * and uses existingNote to choose between inserting a new note for the intent's game id and
 * updating the loaded note, then closes the screen.
 */
package net.ixnotix.gamenotes

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteEditActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * Null means a new note; it is set only once the load in onCreate returns a row.
     */
    private var existingNote: Note? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        db = AppDatabase.get(this)

        // -1 marks an absent id, so any other value switches the screen to edit mode.
        val noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1L)
        if (noteId != -1L) {
            supportActionBar?.title = "Edit Note"
            lifecycleScope.launch {
                existingNote = withContext(Dispatchers.IO) { db.noteDao().getById(noteId) }
                existingNote?.let {
                    findViewById<EditText>(R.id.editNoteTitle).setText(it.title)
                    findViewById<EditText>(R.id.editNoteBody).setText(it.content)
                }
            }
        } else {
            supportActionBar?.title = "New Note"
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun save() {
        val title = findViewById<EditText>(R.id.editNoteTitle).text.toString().trim()
        val body  = findViewById<EditText>(R.id.editNoteBody).text.toString().trim()
        // A whitespace-only title such as "  " trims to empty, so it also blocks the save with an
        // error on the field.
        if (title.isEmpty()) {
            findViewById<EditText>(R.id.editNoteTitle).error = "Title is required"
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val existing = existingNote
                if (existing == null) {
                    val gameId = intent.getLongExtra(EXTRA_GAME_ID, -1L)
                    db.noteDao().insert(Note(gameId = gameId, title = title, content = body))
                } else {
                    db.noteDao().update(existing.copy(title = title, content = body, updatedAt = System.currentTimeMillis()))
                }
            }
            // Runs on the main thread after the IO block returns, so the screen closes only once
            // the write has finished.
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        const val EXTRA_GAME_ID = "extra_game_id"
        const val EXTRA_NOTE_ID = "extra_note_id"
    }
}
