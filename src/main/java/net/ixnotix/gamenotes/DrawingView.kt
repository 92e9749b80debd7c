package net.ixnotix.gamenotes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows a photo fitted in the view with a transparent overlay of the photo's pixel size on top.
 * In draw mode a drag draws on the overlay, or clears it with isEraser; the photo never changes.
 */
class DrawingView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Stroke width in screen pixels; the SeekBar's lowest setting. */
    var strokeWidth = 10f
    var strokeColor = Color.RED
    var isEraser = false
    var isDrawMode = false

    private var photo: Bitmap? = null
    private var overlay: Bitmap? = null
    private var overlayCanvas: Canvas? = null
    private var zoom = 1f
    private val photoToView = Matrix()
    private val viewToPhoto = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val clear = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /** Shows bitmap with a new, empty overlay of its size. */
    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        val layer = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        overlay = layer
        overlayCanvas = Canvas(layer)
        invalidate()
    }

    /** Draws bitmap over the whole overlay in place of the markings; the caller may recycle it. */
    fun loadOverlayBitmap(bitmap: Bitmap) {
        val layer = overlay ?: return
        layer.eraseColor(Color.TRANSPARENT)
        overlayCanvas?.drawBitmap(bitmap, null, Rect(0, 0, layer.width, layer.height), null)
        invalidate()
    }

    /** A copy of the markings alone, at the photo's pixel size; null with no photo. */
    fun getOverlaySnapshot(): Bitmap? = overlay?.copy(Bitmap.Config.ARGB_8888, false)

    fun clearOverlay() {
        overlay?.eraseColor(Color.TRANSPARENT)
        invalidate()
    }

    fun zoomBy(factor: Float) {
        zoom *= factor
        invalidate()
    }

    /** Fits the photo in the view, centred, then scales it by zoom about the centre. */
    private fun updateMatrix(p: Bitmap): Float {
        val scale = minOf(width / p.width.toFloat(), height / p.height.toFloat()) * zoom
        photoToView.setScale(scale, scale)
        photoToView.postTranslate((width - p.width * scale) / 2, (height - p.height * scale) / 2)
        return scale
    }

    override fun onDraw(canvas: Canvas) {
        val p = photo ?: return
        updateMatrix(p)
        canvas.drawBitmap(p, photoToView, null)
        overlay?.let { canvas.drawBitmap(it, photoToView, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = photo
        val layerCanvas = overlayCanvas
        if (!isDrawMode || p == null || layerCanvas == null) return super.onTouchEvent(event)
        val scale = updateMatrix(p)
        val point = floatArrayOf(event.x, event.y)
        photoToView.invert(viewToPhoto)
        viewToPhoto.mapPoints(point)
        val (x, y) = point
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = x; lastY = y }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                paint.strokeWidth = strokeWidth / scale
                paint.color = strokeColor
                paint.xfermode = if (isEraser) clear else null
                layerCanvas.drawLine(lastX, lastY, x, y, paint)
                lastX = x
                lastY = y
                invalidate()
            }
        }
        return true
    }
}
