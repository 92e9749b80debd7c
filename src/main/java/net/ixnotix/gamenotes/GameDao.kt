/*
 * Room access to the game table: a LiveData list with system entries first and the rest by title,
 * re-emitted after each write, plus suspend writes.
 */
package net.ixnotix.gamenotes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface GameDao {
    @Query("SELECT * FROM game ORDER BY isSystem DESC, title ASC")
    fun getAll(): LiveData<List<Game>>

    @Insert
    suspend fun insert(game: Game): Long

    @Update
    suspend fun update(game: Game)

    @Delete
    suspend fun delete(game: Game)
}
