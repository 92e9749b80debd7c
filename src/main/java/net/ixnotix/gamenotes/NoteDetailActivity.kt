/*
 * Shows one note picked by the id in the launching intent. onResume reloads the note on every
 * resume and shows either a WebView for asset-backed notes or title, body and an image strip for
 * plain notes. Images the user picks are copied into app storage and saved as NoteImage rows, and
 * the observed query sends them back to the strip's adapter. In asset notes, script injected after
 * each page load sends image taps to a JavaScript bridge that copies the asset to a file and opens
 * it in NoteImageActivity.
 */
package net.ixnotix.gamenotes

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteDetailActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * Stays null until onResume's load finishes, so Edit does nothing and Delete skips the delete
     * until then.
     */
    private var note: Note? = null

    companion object {
        const val EXTRA_NOTE_ID = "extra_note_id"
    }

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity starts; the callback runs only after a pick, when db is already set by onCreate.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Reads the id from the intent instead of note, so a pick still works if the load has
            // not finished; -1 is the default when the extra is missing.
            val noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1)
            if (noteId != -1L) {
                // Copy and insert run on the IO dispatcher; the UI is not touched here because the
                // observer set up in onCreate redelivers the list after the insert.
                lifecycleScope.launch(Dispatchers.IO) {
                    val path = copyImageToStorage(uri, noteId)
                    db.noteImageDao().insert(NoteImage(noteId = noteId, uri = path))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        db = AppDatabase.get(this)

        // Set up WebView to receive image tap events from JavaScript
        val webView = findViewById<WebView>(R.id.webNoteAsset)
        // The name "Android" must match the object the injected script calls.
        webView.addJavascriptInterface(AssetImageBridge(), "Android")
        webView.webViewClient = object : WebViewClient() {
            // Runs after each page load, so only images present at that moment get a tap listener.
            override fun onPageFinished(view: WebView, url: String) {
                // Inject JS after page loads: wraps every <img> tap to call Android.onImageTap()
                val js = """(function(){
                    document.querySelectorAll('img').forEach(function(img){
                        img.style.cursor='pointer';
                        img.addEventListener('click',function(e){
                            e.preventDefault();
                            Android.onImageTap(img.src);
                        });
                    });
                })();"""
                // evaluateJavascript exists from API 19; older versions run the script as a
                // javascript: URL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(js, null)
                } else {
                    view.loadUrl("javascript:$js")
                }
            }
        }

        val noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1)

        val adapter = NoteImageAdapter { noteImage ->
            val intent = Intent(this, NoteImageActivity::class.java)
            intent.putExtra(NoteImageActivity.EXTRA_IMAGE_ID, noteImage.id)
            startActivity(intent)
        }

        val rv = findViewById<RecyclerView>(R.id.recyclerImages)
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv.adapter = adapter

        // Without a valid id no query is observed and the strip stays empty.
        if (noteId != -1L) {
            db.noteImageDao().getForNote(noteId).observe(this) { images ->
                adapter.submitList(images)
            }
        }

        findViewById<Button>(R.id.btnAddImage).setOnClickListener {
            pickImage.launch("image/*")
        }

        findViewById<Button>(R.id.btnEdit).setOnClickListener {
            note?.let {
                val intent = Intent(this, NoteEditActivity::class.java)
                intent.putExtra(EXTRA_NOTE_ID, it.id)
                startActivity(intent)
            }
        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Delete \"${note?.title}\"?")
                .setPositiveButton("Delete") { _, _ ->
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            // If note is null the block returns early and nothing is deleted, but
                            // finish still runs.
                            db.noteDao().delete(note ?: return@withContext)
                        }
                        finish()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Reloading on every resume shows changes made in NoteEditActivity when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        val noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1)
        lifecycleScope.launch {
            note = withContext(Dispatchers.IO) { db.noteDao().getById(noteId) }
            note?.let {
                supportActionBar?.title = it.title
                val scrollView = findViewById<android.view.View>(R.id.scrollNoteText)
                val webView = findViewById<WebView>(R.id.webNoteAsset)
                // Hides the parent containers, so the whole image area and button bar disappear,
                // not only the inner views.
                val imagesArea = findViewById<RecyclerView>(R.id.recyclerImages).parent as android.view.View
                val bottomBar = findViewById<Button>(R.id.btnDelete).parent as android.view.View

                if (it.assetPath != null) {
                    // Asset-backed note: show WebView, hide text UI
                    scrollView.visibility = android.view.View.GONE
                    webView.visibility = android.view.View.VISIBLE
                    imagesArea.visibility = android.view.View.GONE
                    bottomBar.visibility = android.view.View.GONE
                    // JavaScript is enabled only on the asset path, where the injected tap script
                    // and the bridge need it.
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.loadUrl("file:///android_asset/${it.assetPath}")
                } else {
                    // Plain text note
                    scrollView.visibility = android.view.View.VISIBLE
                    webView.visibility = android.view.View.GONE
                    findViewById<TextView>(R.id.textNoteTitle).text = it.title
                    findViewById<TextView>(R.id.textNoteBody).text = it.content
                    if (it.isSystem) {
                        findViewById<Button>(R.id.btnEdit).visibility = android.view.View.GONE
                        findViewById<Button>(R.id.btnDelete).visibility = android.view.View.GONE
                        findViewById<Button>(R.id.btnAddImage).visibility = android.view.View.GONE
                    }
                }
            } ?: finish()
        }
    }

    /**
     * Files go to filesDir/note_images/<noteId>/<millis>.jpg; for note 7 that is
     * note_images/7/<timestamp>.jpg. The absolute path returned is what gets stored in the
     * NoteImage row.
     */
    private suspend fun copyImageToStorage(uri: Uri, noteId: Long): String {
        val dir = File(filesDir, "note_images/$noteId").also { it.mkdirs() }
        val dest = File(dir, "${System.currentTimeMillis()}.jpg")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
        return dest.absolutePath
    }

    // Bridge class: called from JavaScript tap listener injected into the WebView
    private inner class AssetImageBridge {
        /**
         * Needed for the method to be visible to page script; the WebView calls it on a background
         * thread, so the file copy runs off the UI thread and the launch is posted with
         * runOnUiThread.
         */
        @JavascriptInterface
        fun onImageTap(src: String) {
            // Strip the asset URL prefix and undo the URL's percent-encoding to get the
            // asset-relative path
            val prefix = "file:///android_asset/"
            // Taps on images that are not packaged assets are ignored.
            if (!src.startsWith(prefix)) return
            val assetPath = Uri.decode(src.removePrefix(prefix))

            // Copy to internal storage so NoteImageActivity can open it by file path
            val cacheDir = File(filesDir, "asset_images")
            // Mirrors the asset path under asset_images; an existing file is reused, so each asset
            // is copied at most once.
            val destFile = File(cacheDir, assetPath)
            if (!destFile.exists()) {
                destFile.parentFile?.mkdirs()
                try {
                    assets.open(assetPath).use { input ->
                        FileOutputStream(destFile).use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    // If the asset cannot be read or written, the tap opens nothing.
                    return
                }
            }

            runOnUiThread {
                val i = Intent(this@NoteDetailActivity, NoteImageActivity::class.java)
                i.putExtra(NoteImageActivity.EXTRA_FILE_PATH, destFile.absolutePath)
                startActivity(i)
            }
        }
    }

    /**
     * Up navigation just finishes this activity and returns to the previous screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
