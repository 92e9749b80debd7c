package net.ixnotix.gamenotes

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * System games are seeded by AppDatabase and cannot be edited or deleted.
 */
@Entity(tableName = "game")
data class Game(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val platform: String,
    val isSystem: Boolean = false,
)
