/*
 * Binds Game rows into a RecyclerView from lists given to submitList, and passes taps and long
 * presses on a row to the owner's two callbacks. DIFF lets ListAdapter rebind only the rows whose
 * id is new or whose contents changed.
 */
package net.ixnotix.gamenotes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class GameAdapter(
    private val onClick: (Game) -> Unit,
    private val onLongClick: (Game) -> Boolean
) : ListAdapter<Game, GameAdapter.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Inner so that bind can reach the adapter's two callbacks.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.textTitle)
        private val platform: TextView = view.findViewById(R.id.textPlatform)

        fun bind(game: Game) {
            title.text = game.title
            platform.text = game.platform
            // Both listeners are reset on every bind because holders are reused for other
            // positions; each closure captures the game shown now.
            itemView.setOnClickListener { onClick(game) }
            itemView.setOnLongClickListener { onLongClick(game) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Game>() {
            override fun areItemsTheSame(a: Game, b: Game) = a.id == b.id
            override fun areContentsTheSame(a: Game, b: Game) = a == b
        }
    }
}
