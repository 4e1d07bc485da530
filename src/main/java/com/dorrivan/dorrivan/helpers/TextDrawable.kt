/*
 * Draws a string in white, centred, over a square drawable resource, with the text sized at 17 dp.
 * The background's pixel size is fixed once in the constructor from the dp width and height (28 by
 * 32 by default). The text is centred within this drawable's own bounds, which the caller sets.
 * Changing the text, alpha or colour filter calls invalidateSelf so the host redraws.
 */
package com.dorrivan.dorrivan.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.dorrivan.dorrivan.R

/**
 * Draws [text] centered on top of a square background drawable.
 */
class TextDrawable(
    context: Context,
    text: CharSequence,
    width: Float = 28f,
    height: Float = 32f
) : Drawable() {
    companion object {
        private const val DEFAULT_COLOR = Color.WHITE
        private const val DEFAULT_TEXT_SIZE = 17f
    }

    private val mDrawable: Drawable
    private val mPaint: TextPaint
    private val mTextBounds: Rect

    /**
     * The setter triggers a redraw, so callers can update a badge in place without building a new
     * drawable.
     */
    var text = text
        set(value) {
            field = value
            invalidateSelf()
        }

    init {
        mTextBounds = Rect()
        mPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DEFAULT_COLOR
            textAlign = Paint.Align.CENTER

            // Converts 17 dp to pixels by screen density, e.g. 34 px on a density-2 screen.
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_TEXT_SIZE,
                context.resources.displayMetrics
            )
        }

        // Throws if the resource cannot be loaded, so construction fails rather than drawing
        // without a background.
        mDrawable = ContextCompat.getDrawable(context, R.drawable.ic_square)!!

        // toInt truncates, e.g. 28 dp at density 2.625 is 73.5 px and becomes 73.
        val actualWidth = TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    width,
                    context.resources.displayMetrics
                )
                .toInt()

        val actualHeight = TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    height,
                    context.resources.displayMetrics
                )
                .toInt()

        // The background stays anchored at the origin with this size, whatever bounds are later
        // set on this drawable.
        mDrawable.setBounds(0, 0, actualWidth, actualHeight)
    }

    override fun draw(canvas: Canvas) {
        mDrawable.draw(canvas)
        // Measures the plain string so the vertical offset below matches the glyphs actually
        // drawn.
        mPaint.getTextBounds(text.toString(), 0, text.length, mTextBounds)
        val textHeight = mTextBounds.bottom - mTextBounds.top - 1
        // Styled text is drawn as its plain characters. With bounds 0..56 by 0..64 and a 25 px
        // tall text box, textHeight is 24. The text is drawn at x 28 with its baseline at y 44,
        // using float division.
        canvas.drawText(
            text.toString(),
            (bounds.right / 2).toFloat(),
            (bounds.bottom + textHeight) / 2.toFloat(),
            mPaint
        )
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Intrinsic size comes from the background resource itself, not from the width and height
     * passed to the constructor.
     */
    override fun getIntrinsicWidth(): Int {
        return mDrawable.intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return mDrawable.intrinsicHeight
    }

    /**
     * Only the text paint takes the alpha; the background is still drawn with its own alpha.
     */
    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
        invalidateSelf()
    }

    /**
     * As with alpha, the filter tints only the text, not the background.
     */
    override fun setColorFilter(cf: ColorFilter?) {
        mPaint.colorFilter = cf
        invalidateSelf()
    }
}
