package net.ixnotix.gamenotes

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Game::class, Note::class, NoteImage::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gameDao(): GameDao
    abstract fun noteDao(): NoteDao
    abstract fun noteImageDao(): NoteImageDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * One instance per process, built on the application context so no activity is kept.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "gamenotes.db")
                .addCallback(SeedCallback)
                .build()
                .also { instance = it }
        }
    }

    /**
     * Runs once, when the database file is created: the locked system game and its two notes, a
     * text note and one shown from the app's assets.
     */
    private object SeedCallback : Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            db.execSQL("INSERT INTO game (title, platform, isSystem) VALUES (?, ?, 1)", arrayOf("GameNotes Guide", "All"))
            val gameId = db.query("SELECT last_insert_rowid()").use { it.moveToFirst(); it.getLong(0) }
            val insertNote = "INSERT INTO note (gameId, title, content, updatedAt, isSystem, assetPath) VALUES (?, ?, ?, ?, 1, ?)"
            val now = System.currentTimeMillis()
            db.execSQL(insertNote, arrayOf(gameId, "Welcome", "Add a game with +, then keep notes and pictures for it. Long press a game to edit or delete it.", now, null))
            db.execSQL(insertNote, arrayOf(gameId, "Marking pictures", "", now, "guide/marking.html"))
        }
    }
}
