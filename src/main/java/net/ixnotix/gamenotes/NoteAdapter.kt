/*
 * Binds notes to item_note rows that show the title and content, and reports a tapped row's note
 * through onClick. ListAdapter compares each list given to submitList using DIFF and rebinds only
 * the rows that changed.
 */
package net.ixnotix.gamenotes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class NoteAdapter(
    private val onClick: (Note) -> Unit
) : ListAdapter<Note, NoteAdapter.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.textNoteTitle)
        private val content: TextView = view.findViewById(R.id.textNoteContent)

        fun bind(note: Note) {
            title.text = note.title
            content.text = note.content
            // The listener is set on every bind because holders are reused; the lambda captures
            // this note, so a recycled row reports the note it now shows.
            itemView.setOnClickListener { onClick(note) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Note>() {
            // The same id means the same row; whole-object equality then catches any edit,
            // including a new updatedAt.
            override fun areItemsTheSame(a: Note, b: Note) = a.id == b.id
            override fun areContentsTheSame(a: Note, b: Note) = a == b
        }
    }
}
