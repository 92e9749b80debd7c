/*
 * Shows a stored photo in a DrawingView and lets the user draw coloured markings on it. The
 * markings are saved as a separate PNG beside the photo, named with a ".markup.png" suffix. The
 * photo comes either from a file path passed in the intent, in which case there is no record and
 * Delete is hidden, or from a database record looked up by id. Files and database work run on the
 * IO dispatcher, and the results are applied to the views back on the main thread. The colour
 * swatches and the Eraser button share the selectedSwatch state, and the Mark button shows or
 * hides the tool section.
 */
package net.ixnotix.gamenotes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// NoteImageActivity — hosts DrawingView, colour palette, save/delete
// ─────────────────────────────────────────────────────────────────────────────
class NoteImageActivity : AppCompatActivity() {

    /**
     * Intent keys a caller uses to pass either a database image id or a direct file path.
     */
    companion object {
        const val EXTRA_IMAGE_ID  = "extra_image_id"
        const val EXTRA_FILE_PATH = "extra_file_path"
    }

    private lateinit var db: AppDatabase
    private lateinit var drawingView: DrawingView
    private lateinit var toolSection: LinearLayout
    private lateinit var colorPalette: LinearLayout
    private lateinit var btnMark: Button

    private var noteImage: NoteImage? = null
    private var isDrawMode = false
    private var standaloneFilePath: String? = null  // set when launched with a file path (no DB record)
    /**
     * The swatch that currently carries the white selection ring; it is null while the eraser is
     * active.
     */
    private var selectedSwatch: View? = null

    /**
     * The order matters here: the first entry becomes the initial pen colour in buildPalette.
     */
    private val palette = listOf(
        android.graphics.Color.RED,
        android.graphics.Color.parseColor("#FF9800"),
        android.graphics.Color.YELLOW,
        android.graphics.Color.GREEN,
        android.graphics.Color.CYAN,
        android.graphics.Color.BLUE,
        android.graphics.Color.parseColor("#9C27B0"),
        android.graphics.Color.WHITE,
        android.graphics.Color.BLACK
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_image)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        db          = AppDatabase.get(this)
        drawingView = findViewById(R.id.drawingView)
        toolSection = findViewById(R.id.toolSection)
        colorPalette = findViewById(R.id.colorPalette)
        btnMark     = findViewById(R.id.btnMark)

        buildPalette()
        findViewById<SeekBar>(R.id.seekBrushSize).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress maps straight to pixels with an offset, so progress 0 gives 10f and
                    // progress 25 gives 35f.
                    drawingView.strokeWidth = progress + 10f  // min 10px
                }
                override fun onStartTrackingTouch(sb: SeekBar) {}
                override fun onStopTrackingTouch(sb: SeekBar) {}
            }
        )

        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        // If the intent has no id extra, -1 goes to loadFromDb, and the activity finishes when the
        // DAO returns null.
        val imageId  = intent.getLongExtra(EXTRA_IMAGE_ID, -1L)

        // A file path takes precedence; the id is ignored whenever a path is present.
        if (filePath != null) {
            // Standalone mode with a file path — hide Delete button.
            standaloneFilePath = filePath
            findViewById<Button>(R.id.btnDeleteImage).visibility = View.GONE
            loadBitmapFromFile(filePath)
        } else {
            loadFromDb(imageId)
        }

        btnMark.setOnClickListener { toggleDrawMode() }

        findViewById<Button>(R.id.btnClearMarkings).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Clear all markings?")
                .setPositiveButton("Clear") { _, _ -> drawingView.clearOverlay() }
                .setNegativeButton("Cancel", null)
                .show()
        }

        findViewById<Button>(R.id.btnSaveMarkings).setOnClickListener { saveMarkings() }

        findViewById<Button>(R.id.btnDeleteImage).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Remove image?")
                .setPositiveButton("Remove") { _, _ ->
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            // noteImage stays null in standalone mode, so this does nothing there;
                            // the button is also hidden in that mode. The database row is removed
                            // before the photo file and its markup sidecar.
                            noteImage?.let {
                                db.noteImageDao().delete(it)
                                // Delete image file and markup sidecar
                                File(it.uri).delete()
                                val markupFile = File("${it.uri}.markup.png")
                                if (markupFile.exists()) markupFile.delete()
                            }
                        }
                        // Runs on the main thread only after the IO block has finished, so the
                        // deletes are complete before the screen closes.
                        finish()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    /** Standalone mode — file path passed directly, no DB record. */
    private fun loadBitmapFromFile(path: String) {
        lifecycleScope.launch {
            // Decoding happens off the main thread; setPhoto and finish run on the main dispatcher
            // of lifecycleScope.
            val bitmap = withContext(Dispatchers.IO) { decodeBitmap(path) }
            if (bitmap != null) {
                drawingView.setPhoto(bitmap)
                // The overlay is loaded only after the photo is set, and only when the photo
                // decoded.
                loadOverlayIfPresent("${path}.markup.png")
            } else {
                finish()
            }
        }
    }

    /** App-storage mode — load image record from DB by ID, then decode its file. */
    private fun loadFromDb(imageId: Long) {
        lifecycleScope.launch {
            val img = withContext(Dispatchers.IO) {
                db.noteImageDao().getById(imageId)
            }
            if (img == null) { finish(); return@launch }
            // Stored before decoding, because saveMarkings and Delete read the record's uri from
            // here.
            noteImage = img

            val bitmap = withContext(Dispatchers.IO) { decodeBitmap(img.uri) }
            if (bitmap != null) {
                drawingView.setPhoto(bitmap)
                loadOverlayIfPresent("${img.uri}.markup.png")
            } else {
                finish()
            }
        }
    }

    /** If a markup overlay PNG exists alongside the photo file, load it. */
    private suspend fun loadOverlayIfPresent(overlayPath: String) {
        val overlayFile = File(overlayPath)
        // A missing sidecar is the normal case for unmarked photos and leaves the overlay
        // untouched.
        if (!overlayFile.exists()) return
        val overlay = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(overlayFile.absolutePath)
        }
        if (overlay != null) {
            drawingView.loadOverlayBitmap(overlay)
            // The decoded overlay is recycled as soon as loadOverlayBitmap returns.
            overlay.recycle()
        }
    }

    /**
     * Decodes in two passes. The first pass only reads the dimensions, then a power-of-two sample
     * size is chosen against the screen size, then the real decode runs. For example, an 8000x6000
     * file on a 1080x1920 screen gets inSampleSize 2 and decodes at 4000x3000. If the bounds
     * cannot be read, the sample size stays 1 and the second decode returns null.
     */
    fun decodeBitmap(path: String): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        val maxW   = resources.displayMetrics.widthPixels
        val maxH   = resources.displayMetrics.heightPixels
        opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, maxW, maxH)
        opts.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, opts)
    }

    // ── Colour palette ────────────────────────────────────────────────────────

    private fun buildPalette() {
        // Each swatch is a 40dp circle with 6dp margins, converted to pixels for the current
        // density.
        val size   = dpToPx(40)
        val margin = dpToPx(6)

        for (color in palette) {
            val swatch = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(margin, margin, margin, margin)
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(color)
                }
                // Here `this` is the swatch View itself, so the ring is drawn on the tapped
                // circle.
                setOnClickListener { selectColor(this, color) }
            }
            colorPalette.addView(swatch)
        }

        // Divider
        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT)
                .apply { setMargins(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6)) }
            setBackgroundColor(android.graphics.Color.parseColor("#555555"))
        }
        colorPalette.addView(divider)

        // Eraser swatch
        val eraser = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(margin, 0, margin, 0) }
            text = "Eraser"
            setTextColor(android.graphics.Color.WHITE)
            background = null
            tag = "eraser"
            alpha = 0.5f
            setOnClickListener { selectEraser(this) }
        }
        colorPalette.addView(eraser)

        // Auto-select first colour
        selectColor(colorPalette.getChildAt(0), palette[0])
    }

    /**
     * Removes the ring from the previous swatch, puts a 3dp white ring on the new one, and
     * switches the view back from eraser to pen. Only GradientDrawable backgrounds get rings, so
     * the cast skips any other view.
     */
    private fun selectColor(swatch: View, color: Int) {
        // Deselect previous swatch
        selectedSwatch?.let { prev ->
            (prev.background as? android.graphics.drawable.GradientDrawable)
                ?.setStroke(0, 0)
        }
        // Select new swatch with white ring
        (swatch.background as? android.graphics.drawable.GradientDrawable)
            ?.setStroke(dpToPx(3), android.graphics.Color.WHITE)
        selectedSwatch = swatch

        drawingView.strokeColor = color
        drawingView.isEraser = false

        // Dim eraser button
        colorPalette.findViewWithTag<Button>("eraser")?.alpha = 0.5f
    }

    /**
     * Clearing selectedSwatch leaves no ring to remove on the next selectColor call. The pen
     * colour is left unchanged.
     */
    private fun selectEraser(btn: Button) {
        selectedSwatch?.let { prev ->
            (prev.background as? android.graphics.drawable.GradientDrawable)
                ?.setStroke(0, 0)
        }
        selectedSwatch = null
        drawingView.isEraser = true
        btn.alpha = 1.0f
    }

    // ── Draw mode ─────────────────────────────────────────────────────────────

    private fun toggleDrawMode() {
        // The tool section (palette, brush size and the clear/save buttons) is visible only while
        // draw mode is on.
        isDrawMode = !isDrawMode
        drawingView.isDrawMode = isDrawMode
        btnMark.text = if (isDrawMode) "Done" else "Mark"
        toolSection.visibility = if (isDrawMode) View.VISIBLE else View.GONE
    }

    // ── Save markup overlay ───────────────────────────────────────────────────

    private fun saveMarkings() {
        // Uses the standalone path first, then the record's uri. It returns silently when neither
        // exists.
        val overlayPath = standaloneFilePath?.let { "${it}.markup.png" }
            ?: noteImage?.let { "${it.uri}.markup.png" }
            ?: return
        // If there is no snapshot, nothing is written and no toast is shown.
        val snapshot = drawingView.getOverlaySnapshot() ?: return
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    // Overwrites any earlier sidecar at the same path that loadOverlayIfPresent
                    // reads.
                    java.io.FileOutputStream(overlayPath).use { out ->
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // The snapshot is recycled on both success and failure paths. Any exception
                    // becomes a "Save failed" toast rather than a crash.
                    snapshot.recycle()
                    true
                } catch (_: Exception) { snapshot.recycle(); false }
            }
            // Runs back on the main thread after the write completes.
            Toast.makeText(this@NoteImageActivity,
                if (ok) "Markings saved" else "Save failed",
                Toast.LENGTH_SHORT).show()
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private fun calculateInSampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        // Doubles the sample size while both halved dimensions still meet the requested size at
        // the next step. A source that already fits returns 1.
        var size = 1
        if (srcH > reqH || srcW > reqW) {
            val halfH = srcH / 2; val halfW = srcW / 2
            while (halfH / size >= reqH && halfW / size >= reqW) size *= 2
        }
        return size
    }

    /**
     * Adding 0.5 rounds to the nearest pixel; 6dp at density 2.75 gives 16.5 + 0.5 = 17.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The shoulder buttons zoom out and in. 0.8 and 1.25 are reciprocals, so one press of each
     * returns to the same scale. Other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BUTTON_L1 -> { drawingView.zoomBy(0.8f); true }
            android.view.KeyEvent.KEYCODE_BUTTON_R1 -> { drawingView.zoomBy(1.25f); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Closes without calling saveMarkings.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
