package net.ixnotix.gamenotes

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a game deletes its notes. assetPath, when set, names an HTML page in the app's assets
 * that is shown instead of content.
 */
@Entity(
    tableName = "note",
    foreignKeys = [ForeignKey(
        entity = Game::class,
        parentColumns = ["id"],
        childColumns = ["gameId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("gameId")],
)
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val gameId: Long,
    val title: String,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val isSystem: Boolean = false,
    val assetPath: String? = null,
)
