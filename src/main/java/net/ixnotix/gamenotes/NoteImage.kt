/*
 * Room row linking one image URI to a note; Room assigns id.
 */
package net.ixnotix.gamenotes

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "note_images")
data class NoteImage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val noteId: Long,
    val uri: String,
)
