package net.ixnotix.gamenotes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteDao {
    /**
     * System notes come first; the others are sorted by the most recently updated.
     */
    @Query("SELECT * FROM note WHERE gameId = :gameId ORDER BY isSystem DESC, updatedAt DESC")
    fun getForGame(gameId: Long): LiveData<List<Note>>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM note WHERE id = :id")
    suspend fun getById(id: Long): Note?

    @Insert
    suspend fun insert(note: Note): Long

    @Update
    suspend fun update(note: Note)

    @Delete
    suspend fun delete(note: Note)
}
