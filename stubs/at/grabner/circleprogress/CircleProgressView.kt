// Stand-in for CircleProgressView (at.grabner.circleprogress), which no registry here serves: a
// ring drawn as far round as its value, out of 100. setValue may be called from any thread.
package at.grabner.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Ring attributes set in layout XML are ignored here, while the library styles its ring from them.
 */
class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var value = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        color = 0xFF3F51B5.toInt()
    }

    fun setValue(value: Float) {
        this.value = value.coerceIn(0f, 100f)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 3.6f * value, false, paint)
    }
}
