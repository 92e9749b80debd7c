/*
 * Shows one game's notes live from the database and starts the screens for reading and adding
 * notes. onCreate takes the game id and title from the starting intent. It gives NoteAdapter a
 * click handler that opens NoteDetailActivity with the note's id. It also observes
 * NoteDao.getForGame, so the list refreshes by itself when a note is added or edited on another
 * screen.
 */
package net.ixnotix.gamenotes

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The notes of one game, started by MainActivity with the game's id and title.
 */
class NoteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_GAME_TITLE)

        // The value is -1 when the extra is missing, and that same value is used both for the
        // query and for NoteEditActivity.
        val gameId = intent.getLongExtra(EXTRA_GAME_ID, -1L)
        val adapter = NoteAdapter { note ->
            val intent = Intent(this, NoteDetailActivity::class.java)
            intent.putExtra(NoteDetailActivity.EXTRA_NOTE_ID, note.id)
            startActivity(intent)
        }

        findViewById<RecyclerView>(R.id.recyclerNotes).apply {
            layoutManager = LinearLayoutManager(this@NoteActivity)
            this.adapter = adapter
        }

        // The observer is tied to this activity's lifecycle, so updates stop once the activity is
        // destroyed.
        AppDatabase.get(this).noteDao().getForGame(gameId).observe(this) { notes ->
            adapter.submitList(notes)
        }

        findViewById<FloatingActionButton>(R.id.fabAddNote).setOnClickListener {
            val intent = Intent(this, NoteEditActivity::class.java)
            intent.putExtra(NoteEditActivity.EXTRA_GAME_ID, gameId)
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        /**
         * Tests put these keys as literal strings, so renaming them breaks GamesTest and
         * NotesTest.
         */
        const val EXTRA_GAME_ID = "extra_game_id"
        const val EXTRA_GAME_TITLE = "extra_game_title"
    }
}
