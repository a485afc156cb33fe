/*
 * Lays out visible children in wrapping rows. onMeasure walks them once to find the widest row and
 * the summed row heights. onLayout walks them again with the same wrap test and places each child
 * at its measured size, so it relies on onMeasure having run for the current width.
 */
package com.network.naiyou.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * 流式布局：子 View 按加入顺序从左到右排，一行放不下就换到下一行。
 * 子 View 之间横竖各留 [spacing] 像素（默认 8dp）；gone 的子 View 不占位置。
 */
class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    var spacing: Int = (8 * resources.displayMetrics.density).toInt()
        set(value) {
            field = value
            // Both passes read spacing, so a new value has to trigger a fresh measure and layout.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // With an unspecified width everything fits on one row.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var rowWidth = 0
        var rowHeight = 0
        var widest = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val w = child.measuredWidth
            // A child that would pass the right edge starts a new row, unless the row is empty.
            if (rowWidth > 0 && rowWidth + spacing + w > maxWidth) {
                widest = maxOf(widest, rowWidth)
                height += rowHeight + spacing
                rowWidth = 0
                rowHeight = 0
            }
            // Example with maxWidth 100, spacing 8 and three 40-wide children: the row grows to
            // 40, then to 88, and the third child (88+8+40=136) wraps to a new row.
            rowWidth += if (rowWidth > 0) spacing + w else w
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The last row is never closed inside the loop, so it is added here, with no gap after it.
        widest = maxOf(widest, rowWidth)
        height += rowHeight
        // resolveSize keeps the content size within an AT_MOST limit, or replaces it with the size
        // of an EXACTLY spec.
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val w = child.measuredWidth
            val h = child.measuredHeight
            // The same wrapping rule as onMeasure, so rows match what was measured.
            if (x > paddingLeft && x + w > right) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            child.layout(x, y, x + w, y + h)
            // x carries the trailing gap, so the wrap test needs no spacing term. After two
            // 40-wide children x is paddingLeft+96, and a third reaches paddingLeft+136, past a
            // right edge 100 in.
            x += w + spacing
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
