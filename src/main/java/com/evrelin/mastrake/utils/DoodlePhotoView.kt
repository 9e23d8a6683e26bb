package com.evrelin.mastrake.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.Navigation
import com.evrelin.mastrake.R
import com.evrelin.mastrake.fragments.EditPhotoFragmentDirections
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnViewDragListener
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This class extends the Photoview class, the photoview class has a handler of pinch/rotate/pan
 * gestures.  In addition to this we can also add drawings anywhere on the image.  These drawing
 * are actually drawn on the bitmap in the drawable in the image view.
 */
open class DoodlePhotoView(context: Context?) : PhotoView(context) {

    var circlePaint: Paint = Paint()
    var path: Path = Path()
    open val doodlePhotoViewAttacher = PhotoViewAttacher(this)
    private lateinit var originalImageBitmap : Bitmap
    private var circlePointList : ArrayList<CirclePoint> = ArrayList()
    var selectedCircle : CirclePoint = NullCirclePoint
    var lastXTouch = 0f
    var lastYTouch = 0f

    init {
        circlePaint.color = Color.GREEN
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 10f

        /*onTouch listener for the doodle photo view, touch is registered as a tap because panning
        assigns this to the viewDragListener below*/
        doodlePhotoViewAttacher.setOnPhotoTapListener(object : OnPhotoTapListener{
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                Log.d(TAG, "setOnPhotoTapListener")
                /*When we draw a circle on the bitmact we are modifying the bitmap so we need to keep the same math
                matrix that the photoview object may have set for zoom.*/
                val matrix: Matrix = Matrix()
                // Keep the current zoom and pan so they can be put back after the circle is drawn
                // onto the bitmap.
                getSuppMatrix(matrix)
                doodlePhotoViewAttacher.getSuppMatrix(matrix)
                lastXTouch = x
                lastYTouch = y
                drawOurCircle(lastXTouch,lastYTouch)
                setSuppMatrix(matrix)
            }
        })

        /*onTouch listener for the doodle photo view when panning - when panning this is registed not
        onPhotoTapListener*/
        doodlePhotoViewAttacher.setOnViewDragListener(object : OnViewDragListener{
            override fun onDrag(dx: Float, dy: Float) {
                Log.d(TAG,"setOnViewDragListener")
            }
        })

        /*We need to create a copy of the original bitmap that was placed into the photoview.
        This can only be completed once the drawable has been set, so it is done through a
        viewTreeObserver. The copy is used to redraw the circle points from a clean image.*/
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener{
            override fun onPreDraw(): Boolean {
                //The onPreDraw may have been triggered before the photo view has set the drawable
                Log.d(TAG,"onPreDraw")
                // onPreDraw may fire before PhotoView has a drawable, so wait for one.
                if (this@DoodlePhotoView.drawable != null) {
                    Log.d(TAG,"this@DoodlePhotoView.drawable != null")
                    //The drawable bitmap is drawn on later, so keep an unmodified copy of the original
                    val bitmap = this@DoodlePhotoView.drawable.toBitmap()
                    // The copy is mutable (true) so it can later be drawn on when restored.
                    originalImageBitmap = bitmap.copy(bitmap.config,true)
                    // The listener is removed so the original is captured only once, and later
                    // setImageBitmap calls do not overwrite it.
                    this@DoodlePhotoView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                // Returning true lets the frame draw.
                return true
            }

        })
    }

    val numberOfCircles : Int
        get() = circlePointList.size

    fun setEmptyOnTapListener(){
        Log.d(TAG, "setEmptyOnTapListener")
        // This replaces the tap listener, so taps no longer add or select circles.
        doodlePhotoViewAttacher.setOnPhotoTapListener(object : OnPhotoTapListener{
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {

            }

        })
    }
    fun drawOurCircle(x: Float, y: Float) {
        Log.d(TAG,"drawOurCircle")
        val currentBitmap = (drawable as BitmapDrawable).bitmap
        val canvas = Canvas(currentBitmap)
        /*The View boundaries are differant to the drawable boundaries so we need to scale the
        x/y co-ordinates accordingly*/
        val width = canvas.width
        val height = canvas.height
        // The tap x and y arrive as fractions of the photo, so multiplying by the bitmap size
        // gives pixels. For example, x = 0.25 on a 4000 px wide bitmap gives 1000.
        val scaledX = x * width
        val scaledY = y * height
        val newCirclePoint = CirclePoint(scaledX,scaledY,RADIUS)

        // A tap inside an existing circle only toggles its selection and never adds a circle. This
        // check runs before the limit, so selection still works once four circles exist.
        for (circlePoint in circlePointList) {
            //If the user touches in a circle that has already been created it will be selected
            if (circlePoint.pointInside(scaledX.toInt(),scaledY.toInt())) {
                // Tapping the selected circle again clears the selection.
                selectedCircle = if (circlePoint == selectedCircle) {
                    NullCirclePoint
                } else {
                    circlePoint
                }
                drawCirlePoints()
                return
            }

        }
        // The limit is four because measure() needs exactly four points.
        if (circlePointList.size >= 4){
            Toast.makeText(context, "Maximum points already added", Toast.LENGTH_LONG).show()
            return
        }

        // The paint may still be red from the selected-circle or arc drawing, so reset it to
        // green.
        circlePaint.color = Color.GREEN
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 10f

        canvas.drawCircle(scaledX,scaledY,RADIUS,circlePaint)
        invalidate()
        // This is a square 2 × RADIUS wide. A centre of (1000, 500) gives Rect(980, 480, 1020,
        // 520).
        newCirclePoint.boundingRect = rectFromCircle(scaledX.toInt(),scaledY.toInt(),
            RADIUS.toInt()
        )

        circlePointList.add(newCirclePoint)
    }

    fun deleteSelected(){
        Log.d(TAG,"deleteSelected")
        //Can only delete a circle if it is selected
        if (selectedCircle == NullCirclePoint) return
        //Points are removed by restoring a copy of the original bitmap and
        //redrawing the remaining points in drawCirlePoints().
        circlePointList.remove(selectedCircle)
        // Clear the selection so it no longer refers to a removed circle.
        selectedCircle = NullCirclePoint
        drawCirlePoints()
    }

    fun deleteAllCircles() {
        Log.d(TAG,"deleteAllCircles")
        circlePointList.clear()
        selectedCircle = NullCirclePoint
        drawCirlePoints()
    }

    /*
     * Draws the circle points list to the image object bitmap, colour of selected/non selected
     * set highlighted
     */
    private fun drawCirlePoints() {

        val matrix : Matrix = Matrix()
        getSuppMatrix(matrix)
        // Redraw from a fresh mutable copy so originalImageBitmap itself is never drawn on. This
        // throws if onPreDraw has not yet stored the original.
        setImageBitmap(originalImageBitmap.copy(originalImageBitmap.config, true))
        invalidate()
        val currentBitmap = (drawable as BitmapDrawable).bitmap
        val canvas = Canvas(currentBitmap)
        for (circlePoint in circlePointList) {

            if (circlePoint == selectedCircle){
                circlePaint.color = Color.RED
                circlePaint.style = Paint.Style.STROKE
                circlePaint.strokeWidth = 10f
                canvas.drawCircle(circlePoint.x,circlePoint.y,circlePoint.radius,circlePaint)
            }
            else {
                circlePaint.color = Color.GREEN
                circlePaint.style = Paint.Style.STROKE
                circlePaint.strokeWidth = 10f
                canvas.drawCircle(circlePoint.x, circlePoint.y, circlePoint.radius, circlePaint)
            }
        }
        // Restore the zoom and pan saved above so the image swap does not move the user's view.
        setSuppMatrix(matrix)
        invalidate()
    }

    fun measure() : Double{
        Log.d(TAG,"measure")

        //At least 4 points are needed
        if ( circlePointList.size < 4) return 0.0
        /*They don't have to tap in the correct order, so find the points with the
        minimum/maximum x and y and plot 2 lines*/
        var minYPoint = NullCirclePoint
        var maxYPoint = NullCirclePoint
        var minXPoint = NullCirclePoint
        var maxXPoint = NullCirclePoint
        // Min values start high and max values start at 0, so any pixel coordinate on the bitmap
        // replaces them.
        var minX = DUMMY_MIN
        var minY = DUMMY_MIN
        var maxX = 0f
        var maxY = 0f

        for (point in circlePointList){
            if (point.y < minY) {
                minY = point.y
                minYPoint = point
            }
            if (point.y > maxY) {
                maxY = point.y
                maxYPoint = point
            }
            if (point.x < minX) {
                minX = point.x
                minXPoint = point
            }
            if (point.x > maxX) {
                maxX = point.x
                maxXPoint = point
            }
        }
        //Lets be sure that they have not tapped the same point twice
        if (circlePointList.size != circlePointList.distinct().size) {
            Toast.makeText(context, "Duplicate points - please correct", Toast.LENGTH_LONG).show()
            return 0.0
        }
        // One line joins the topmost and bottommost points, and the other joins the leftmost and
        // rightmost points.
        drawLine(minYPoint,maxYPoint)
        drawLine(minXPoint,maxXPoint)
        val intersectPoint = linesIntersectPoint(maxYPoint,minYPoint,maxXPoint,minXPoint)
        // This is the angle at the crossing, between the direction to the topmost point and the
        // direction to the rightmost point.
        val angle = angleBetweenThreePoints(minYPoint,intersectPoint,maxXPoint)
        // A NaN angle shows the help dialog and, like the other failures above, returns 0.0
        // without drawing the arc or the text.
        if (angle.isNaN()) {
            //No valid angle could be calculated - show help
            val helpDialog = MeasureHelpDiaglogFragment()
            // This needs the view's context to be an AppCompatActivity.
            helpDialog.show((context as AppCompatActivity).supportFragmentManager,"Help Fragment")
            return 0.0
        }
        drawAngleArc(intersectPoint, minYPoint,angle)
        drawAngleText(angle.toFloat())
        return angle
    }

    fun drawLine(firstCP : CirclePoint, secondCP : CirclePoint){
        Log.d(TAG,"drawLine")
        if (firstCP == NullCirclePoint || secondCP == NullCirclePoint) {
            Log.d(TAG, "drawLine firstCP or secondCP is null")
            return
        }
        val currentBitmap = (drawable as BitmapDrawable).bitmap
        val canvas = Canvas(currentBitmap)
        circlePaint.color = Color.GREEN
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 10f
        canvas.drawLine(firstCP.x,firstCP.y,secondCP.x,secondCP.y,circlePaint)
        invalidate()
    }

    fun drawAngleText(angleToDraw : Float){
        val currentBitmap = (drawable as BitmapDrawable).bitmap
        val canvas = Canvas(currentBitmap)
        val angleText = TextPaint()
        angleText.isAntiAlias = true
        angleText.textSize = ((ANGLE_FONT * resources.displayMetrics.density))
        angleText.color = Color.GREEN
        // String.format uses the default locale, so the decimal separator may be a comma.
        val text = String.format("%.2f", angleToDraw) + 0x00B0.toChar()
        // The layout width is the measured text width, so the text stays on one line.
        val textWidth = ceil(angleText.measureText(text)).toInt()
        // The text starts at the horizontal middle. A 4000 × 3000 bitmap puts it at (2000, 120).
        val xPos = ((currentBitmap.width * ANGLE_WIDTH_FRACTION))
        val yPos = ((currentBitmap.height * ANGLE_HEIGHT_FRACTION))

        val nBuilder = StaticLayout.Builder.obtain(text, 0, text.length, angleText, textWidth)
        nBuilder.setAlignment(Layout.Alignment.ALIGN_NORMAL)
        nBuilder.setLineSpacing(0f, 1f)
        nBuilder.setIncludePad(false)
        val mTextLayout = nBuilder.build()
        // The canvas is discarded afterwards, so the translation is not undone.
        canvas.translate(xPos, yPos)
        mTextLayout.draw(canvas)
    }
    private fun drawAngleArc(a: CirclePoint, b : CirclePoint, sweepAngle : Double){
        Log.d(TAG,"drawAngleArc")
        // atan2 gives radians. Canvas angles grow clockwise from +x because y points down, so b
        // straight above a gives -90 degrees.
        val lineDirection = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())
        val angle = lineDirection * (180 / PI)
        val rect = RectF()
        rect.set(a.x - ANGLE_ARC_RADIUS,a.y - ANGLE_ARC_RADIUS,a.x + ANGLE_ARC_RADIUS,a.y + ANGLE_ARC_RADIUS)
        val currentBitmap = (drawable as BitmapDrawable).bitmap
        val canvas = Canvas(currentBitmap)
        // Only the arc is dashed. The effect is cleared below so later circles and lines stay
        // solid.
        circlePaint.pathEffect = DashPathEffect(floatArrayOf(30f, 10f), 0f)
        circlePaint.color = Color.RED
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 10f
        canvas.drawArc(rect,angle.toFloat(),sweepAngle.toFloat(),false,circlePaint)
        invalidate()
        circlePaint.pathEffect = null
    }

    private fun angleBetweenThreePoints (a: CirclePoint, b: CirclePoint, c: CirclePoint) : Double
    {
        val ab = sqrt((a.x - b.x).toDouble().pow(2.0) + (a.y - b.y).toDouble().pow(2.0))
        val ac = sqrt((a.x - c.x).toDouble().pow(2.0) + (a.y - c.y).toDouble().pow(2.0))
        val bc = sqrt((b.x - c.x).toDouble().pow(2.0) + (b.y - c.y).toDouble().pow(2.0))
        // This uses the law of cosines for the angle at b, in 0..180 degrees. For a = (0,-1), b =
        // (0,0), c = (1,0): ab = 1, bc = 1, ac = √2, (1 + 1 − 2) / 2 = 0, giving 90 degrees. A
        // zero-length side gives NaN.
        return acos((ab * ab + bc * bc - ac * ac)/(2* bc * ab)) * (180 / PI)
    }

    private fun linesIntersectPoint(line1Start : CirclePoint, line1End : CirclePoint, line2Start : CirclePoint, line2End : CirclePoint) : CirclePoint {
        //Line-line intersection using the determinant form
        val A1 = line1End.y - line1Start.y
        val B1 = line1Start.x - line1End.x
        val C1 = (A1 * line1Start.x) + (B1 * line1Start.y)

        val A2 = line2End.y - line2Start.y
        val B2 = line2Start.x - line2End.x
        val C2 = (A2 * line2Start.x)+(B2 * line2Start.y)

        // If the lines are parallel the denominator is 0, and the float division gives Infinity or
        // NaN.
        val denominator = A1 * B2 - A2 * B1
        // For a line from (0,0) to (2,2) and a line from (0,2) to (2,0), the denominator is -8, x
        // = -8 / -8 = 1 and y = -8 / -8 = 1, so they cross at (1, 1).
        val x = (B2 * C1 - B1 * C2) / denominator
        val y = (A1 * C2 - A2 * C1) / denominator
        return CirclePoint(x,y, 1f)
    }

    fun rectFromCircle(x: Int, y: Int, radius: Int) : Rect
    {
        return Rect(x - radius,y - radius,x + radius,y + radius)
    }

    companion object {
        private const val TAG = "DoodlePhotoView"
        val NullCirclePoint = CirclePoint(0f, 0f, 0f)
        private const val RADIUS = 20f
        private const val ANGLE_FONT = 50f
        private const val ANGLE_WIDTH_FRACTION = 0.5f
        private const val ANGLE_HEIGHT_FRACTION = 0.04f
        private const val ANGLE_ARC_RADIUS = 150f
        private const val DUMMY_MIN = 100000F
        private const val FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val PHOTO_EXTENSION = ".jpg"

        private fun createFile(baseFolder: File, format: String, extension: String) =
            File(baseFolder, SimpleDateFormat(format, Locale.US)
                .format(System.currentTimeMillis()) + extension)

        val write : (OutputStream,Bitmap) -> Boolean = { outStream, photoBM ->
            photoBM.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
        }
    }
    fun matTest(m : Matrix){
        m.postRotate(30f)
    }

    suspend fun saveToFile(photosDir: File) : Boolean
    {
        Log.d(TAG,"saveToFile")
        // The displayed bitmap already holds the circles, lines and angle text, so those are saved
        // with the photo.
        val bitmap = (drawable as BitmapDrawable).bitmap

        // Only the file write runs on IO. The toast and navigation run after withContext returns,
        // on the caller's context, which must therefore be the main thread, and only when the
        // photo was written; the result tells the caller which.
        val saved = withContext(Dispatchers.IO){
            val photoFile = createFile(photosDir, FILENAME, PHOTO_EXTENSION)
            FileOutputStream(photoFile).use { fos ->
                write(fos, bitmap)
            }
        }
        if (!saved) return false
        Toast.makeText(context, "Picture saved", Toast.LENGTH_LONG).show()
        Navigation.findNavController(context as AppCompatActivity,R.id.fragment_container).navigate(
            EditPhotoFragmentDirections.actionEditPhotoToGallery()
        )
        return true
    }
}
