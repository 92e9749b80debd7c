/*
 * Room data access for note images: suspend insert, update, delete and lookup by id, plus a
 * LiveData query that re-emits a note's images in id order whenever the table changes.
 */
package net.ixnotix.gamenotes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteImageDao {
    @Insert suspend fun insert(image: NoteImage): Long
    @Update suspend fun update(image: NoteImage)
    @Delete suspend fun delete(image: NoteImage)

    @Query("SELECT * FROM note_images WHERE noteId = :noteId ORDER BY id")
    fun getForNote(noteId: Long): LiveData<List<NoteImage>>

    @Query("SELECT * FROM note_images WHERE id = :id")
    suspend fun getById(id: Long): NoteImage?
}
