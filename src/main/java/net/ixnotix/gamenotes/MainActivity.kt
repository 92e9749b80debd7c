/*
 * Lists games from the Room database and edits them through dialogs. Each write runs in a
 * coroutine on the IO dispatcher and never touches the list itself. Room then emits a new list
 * from getAll, which the adapter diffs onto the screen. A tap opens NoteActivity for that game,
 * and a long press offers Edit and Delete only when the game is not a system entry.
 */
package net.ixnotix.gamenotes

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var db: AppDatabase
    private lateinit var adapter: GameAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        db = AppDatabase.get(this)

        // A tap passes the game's id and title to NoteActivity as intent extras under its EXTRA_
        // keys.
        adapter = GameAdapter(
            onClick = { game ->
                val intent = Intent(this, NoteActivity::class.java)
                intent.putExtra(NoteActivity.EXTRA_GAME_ID, game.id)
                intent.putExtra(NoteActivity.EXTRA_GAME_TITLE, game.title)
                startActivity(intent)
            },
            onLongClick = { game ->
                if (game.isSystem) {
                    // System games are locked: only show an info dialog
                    AlertDialog.Builder(this)
                        .setTitle(game.title)
                        .setMessage("System entries cannot be modified or deleted.")
                        .setPositiveButton("OK", null)
                        .show()
                    // Returning true marks the long press as handled, so the click listener does
                    // not also fire.
                    true
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(game.title)
                        .setItems(arrayOf("Edit", "Delete")) { _, which ->
                            if (which == 0) {
                                showEditGameDialog(game)
                            } else if (which == 1) {
                                AlertDialog.Builder(this)
                                    .setTitle("Delete \"${game.title}\"?")
                                    .setMessage("This will also delete all notes for this game.")
                                    .setPositiveButton("Delete") { _, _ ->
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            // Room's @Delete matches the row by primary key, and
                                            // the row leaves the screen only when the observed
                                            // query emits again.
                                            db.gameDao().delete(game)
                                        }
                                    }
                                    .setNegativeButton("Cancel", null)
                                    .show()
                            }
                        }
                        .show()
                    true
                }
            }
        )

        findViewById<RecyclerView>(R.id.recyclerGames).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // Inside apply, this is the RecyclerView, so the activity is named explicitly; a bare
            // adapter here would resolve to RecyclerView.adapter.
            adapter = this@MainActivity.adapter
        }

        // The activity is the lifecycle owner, so updates stop once it is destroyed, and each
        // emitted list is diffed against the current one.
        db.gameDao().getAll().observe(this) { games ->
            adapter.submitList(games)
        }

        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            showAddGameDialog()
        }
    }

    private fun showEditGameDialog(game: Game) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_game, null)
        dialogView.findViewById<android.widget.EditText>(R.id.editTitle).setText(game.title)
        dialogView.findViewById<android.widget.EditText>(R.id.editPlatform).setText(game.platform)

        AlertDialog.Builder(this)
            .setTitle("Edit Game")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val title = dialogView.findViewById<android.widget.EditText>(R.id.editTitle)
                    .text.toString().trim()
                val platform = dialogView.findViewById<android.widget.EditText>(R.id.editPlatform)
                    .text.toString().trim()
                // Input is trimmed first, so "  Doom " saves as "Doom". A blank or all-space title
                // closes the dialog without saving, while the platform may be empty.
                if (title.isNotEmpty()) {
                    // copy keeps the original id, which @Update uses to find the row to overwrite.
                    val updated = game.copy(title = title, platform = platform)
                    lifecycleScope.launch(Dispatchers.IO) {
                        db.gameDao().update(updated)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAddGameDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_game, null)

        AlertDialog.Builder(this)
            .setTitle("Add Game")
            .setView(dialogView)
            .setPositiveButton("Add") { _, _ ->
                val title = dialogView.findViewById<android.widget.EditText>(R.id.editTitle)
                    .text.toString().trim()
                val platform = dialogView.findViewById<android.widget.EditText>(R.id.editPlatform)
                    .text.toString().trim()
                // The same blank-title rule applies as in editing. The new Game is built without
                // an id, and insert returns the new row id, which is not used.
                if (title.isNotEmpty()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                       db.gameDao().insert(Game(title = title, platform = platform))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
