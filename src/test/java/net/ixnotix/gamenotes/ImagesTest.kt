/*
 * Covers pictures attached to a note: adding them through the picker, opening one in
 * NoteImageActivity, marking on its DrawingView, saving and clearing the markings, deleting, and
 * zooming with the shoulder keys. Each test instance inserts a game and a note when it is
 * constructed, and each test starts with a new database. The pictures are a 200×100 PNG made in
 * memory and served through the shadow content resolver as if picked. Strokes are read back from
 * the ShadowCanvas behind DrawingView's private overlayCanvas, whose line history records each
 * drawLine in photo pixels.
 */
package net.ixnotix.gamenotes

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    /**
     * Because the database is new for each test, image() can take the first attached picture to
     * have id 1.
     */
    private val noteId = addNote(addGame("Doom"), "Map")

    @After fun tearDown() = resetDatabase()

    /**
     * This is an all-black 200×100 picture; the checks on width 200 and on start x 100, its
     * centre, rely on this size.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun detail() = Robolectric.buildActivity(NoteDetailActivity::class.java,
        Intent().putExtra(NoteDetailActivity.EXTRA_NOTE_ID, noteId)).setup()

    /** A picture attached as a user would, opened from its thumbnail. */
    private fun openAttached(activity: NoteDetailActivity = detail().get()): NoteImageActivity {
        attach(activity, 1)
        activity.recycler(R.id.recyclerImages).rows()[0].performClick()
        // getOverlaySnapshot stays null until the viewer has given DrawingView its photo.
        return follow<NoteImageActivity>(activity).get().also { waitUntil { it.drawing().getOverlaySnapshot() != null } }
    }

    private fun attach(activity: NoteDetailActivity, count: Int) {
        activity.findViewById<View>(R.id.btnAddImage).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        // count gives each picture its own URI.
        val uri = Uri.parse("content://pictures/$count")
        shadowOf(activity.contentResolver).registerInputStream(uri, png().inputStream())
        // Answers the picker request as Android would, using the URI the PNG is registered under.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { activity.recycler(R.id.recyclerImages).rows().size == count }
    }

    private fun NoteImageActivity.drawing() = findViewById<DrawingView>(R.id.drawingView)

    /**
     * The canvas is read again on each call because setPhoto replaces it.
     */
    private fun NoteImageActivity.overlay(): ShadowCanvas = shadowOf(
        DrawingView::class.java.getDeclaredField("overlayCanvas").apply { isAccessible = true }.get(drawing()) as android.graphics.Canvas)

    /** Drags 40 pixels right from the view's centre; returns the stroke drawn on the overlay, if any. */
    private fun NoteImageActivity.drag(): ShadowCanvas.LinePaintHistoryEvent? {
        val view = drawing()
        val before = overlay().linePaintHistoryCount
        val x = view.width / 2f
        val y = view.height / 2f
        val time = SystemClock.uptimeMillis()
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f)) {
            // DOWN only records the start; MOVE draws the 40-pixel line and UP draws a zero-length
            // line at the same point, so the first new history entry is the MOVE stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx, y, 0))
        }
        // Returns null when nothing was drawn, as happens when draw mode is off.
        return if (overlay().linePaintHistoryCount > before) overlay().getDrawnLine(before) else null
    }

    private fun image() = runBlocking { db().noteImageDao().getById(1) }

    @Test fun attachesPicturesToTheNote() {
        val activity = detail().get()
        attach(activity, 1)
        attach(activity, 2)
        val files = File(activity.filesDir, "note_images/$noteId").listFiles()!!
        assertEquals(2, files.size)
        // Each stored uri is the path of the app's own copy under note_images/<noteId>.
        assertEquals(files.map { it.path }.toSet(), runBlocking { listOf(1L, 2L).map { db().noteImageDao().getById(it)!!.uri } }.toSet())
        waitUntil { activity.recycler(R.id.recyclerImages).rows().all { (it as ImageView).drawable != null } }
    }

    @Test fun opensATappedPictureAndClosesForAMissingOne() {
        val viewer = openAttached()
        // The overlay has the photo's pixel size, so a width of 200 shows the picture was loaded
        // at full width.
        assertEquals(200, viewer.drawing().getOverlaySnapshot()!!.width)
        // No image has id 99, so the viewer must close itself.
        val missing = Robolectric.buildActivity(NoteImageActivity::class.java,
            Intent().putExtra(NoteImageActivity.EXTRA_IMAGE_ID, 99L)).setup().get()
        waitUntil { missing.isFinishing }
    }

    @Test fun marksInTheChosenColourAndSizeAndErases() {
        val viewer = openAttached()
        val tools = viewer.findViewById<View>(R.id.toolSection)
        val mark = viewer.findViewById<Button>(R.id.btnMark)
        assertNull(viewer.drag())
        mark.performClick()
        assertEquals(View.VISIBLE, tools.visibility)
        assertEquals("Done", mark.text)
        val palette = viewer.findViewById<LinearLayout>(R.id.colorPalette)
        // The fourth swatch is expected to be green.
        palette.getChildAt(3).performClick()
        viewer.findViewById<SeekBar>(R.id.seekBrushSize).progress = 20
        val stroke = viewer.drag()!!
        // This is view pixels per photo pixel, since the drag spanned 40 view pixels. DrawingView
        // divides the screen width by this scale, so multiplying back gives the screen width; for
        // example, scale 2 gives a 15-pixel paint width, and 15 × 2 = 30.
        val scale = 40 / (stroke.stopX - stroke.startX)
        assertEquals(android.graphics.Color.GREEN, stroke.paint.color)
        assertEquals(30f, stroke.paint.strokeWidth * scale, 0.01f)
        // The view's centre maps to the photo's centre, which is x 100 of 200.
        assertEquals(100f, stroke.startX, 0.01f)
        assertNull(stroke.paint.xfermode)
        palette.findViewWithTag<View>("eraser").performClick()
        // The eraser paints with a transfer mode (CLEAR in DrawingView), while plain colours paint
        // with none.
        assertNotNull(viewer.drag()!!.paint.xfermode)
        mark.performClick()
        assertEquals(View.GONE, tools.visibility)
        assertEquals("Mark", mark.text)
    }

    @Test fun savedMarkingsShowWhenThePictureIsOpenedAgainUntilCleared() {
        val viewer = openAttached()
        viewer.findViewById<View>(R.id.btnSaveMarkings).performClick()
        // The next check relies on the markup file existing once this toast has shown.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Markings saved" }
        assertTrue(File("${image()!!.uri}.markup.png").exists())
        val again = Robolectric.buildActivity(NoteImageActivity::class.java, viewer.intent).setup().get()
        // Loading the saved markings leaves the markup file's name in the overlay canvas's
        // recorded description.
        waitUntil { again.overlay().description.contains(".markup.png") }
        again.findViewById<View>(R.id.btnClearMarkings).performClick()
        latestDialog().click(BUTTON_POSITIVE)
        // click idles the looper, so clearing must be finished by then with no further wait.
        assertFalse(again.overlay().description.contains(".markup.png"))
    }

    @Test fun removesThePictureItsFilesAndThumbnail() {
        val detail = detail().get()
        val viewer = openAttached(detail)
        val path = image()!!.uri
        viewer.findViewById<View>(R.id.btnSaveMarkings).performClick()
        waitUntil { File("$path.markup.png").exists() }
        viewer.findViewById<View>(R.id.btnDeleteImage).performClick()
        latestDialog().click(BUTTON_POSITIVE)
        waitUntil { viewer.isFinishing }
        assertNull(image())
        // Both the picture and its markup file must be gone.
        assertFalse(File(path).exists() || File("$path.markup.png").exists())
        // The detail screen's list follows the database, so the thumbnail goes away without
        // reopening the screen.
        waitUntil { detail.recycler(R.id.recyclerImages).rows().isEmpty() }
    }

    @Test fun shoulderKeysZoomOutAndIn() {
        val viewer = openAttached()
        viewer.findViewById<View>(R.id.btnMark).performClick()
        val width = viewer.drag()!!.let { it.stopX - it.startX }
        viewer.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1))
        // R1 is expected to multiply the zoom by 1.25, so the same 40 view pixels cover 1.25 times
        // fewer photo pixels. Two L1 presses at 0.8 each give 1.25 × 0.8 × 0.8 = 0.8.
        assertEquals(width / 1.25f, viewer.drag()!!.let { it.stopX - it.startX }, 0.01f)
        viewer.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1))
        viewer.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1))
        assertEquals(width / 0.8f, viewer.drag()!!.let { it.stopX - it.startX }, 0.01f)
    }
}
