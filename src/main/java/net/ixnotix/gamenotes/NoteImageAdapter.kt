/*
 * Shows a note's images in a RecyclerView and reports taps through onClick, decoding each image
 * file on a separate thread. ListAdapter diffs submitted lists with DIFF, which matches rows by id
 * and redraws them when any field differs. Each bind clears the old picture and tags the view with
 * its URI, so a late decode for a recycled view is dropped.
 */
package net.ixnotix.gamenotes

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class NoteImageAdapter(
    private val onClick: (NoteImage) -> Unit,
) : ListAdapter<NoteImage, NoteImageAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<NoteImage>() {
            override fun areItemsTheSame(a: NoteImage, b: NoteImage) = a.id == b.id
            override fun areContentsTheSame(a: NoteImage, b: NoteImage) = a == b
        }
    }

    inner class VH(val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
        fun bind(img: NoteImage) {
            imageView.setImageBitmap(null)
            imageView.tag = img.uri
            imageView.setOnClickListener { onClick(img) }
            // Load on a background thread to avoid blocking the UI
            Thread {
                // An inSampleSize of 4 decodes at a quarter of the width and height, e.g.
                // 4000x3000 becomes 1000x750, which is about a sixteenth of the pixels.
                val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                val bitmap = BitmapFactory.decodeFile(img.uri, options)
                imageView.post {
                    if (imageView.tag == img.uri) imageView.setImageBitmap(bitmap)
                }
            }.start()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val iv = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_note_image, parent, false) as ImageView
        return VH(iv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))
}
