package com.brivaria.client.widgets.itemDecoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws dividers width pixels wide in the given colour below every item and, in a grid, to the
 * right of every cell except those in the last column.
 */
class GridDividerItemDecoration(private val width: Int, colour: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = colour }

    private val bounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lp = view.layoutParams
        val right = if (lp is GridLayoutManager.LayoutParams
                && lp.spanIndex + lp.spanSize < (parent.layoutManager as GridLayoutManager).spanCount) width else 0
        outRect.set(0, 0, right, width)
    }

    /**
     * Fills the gaps getItemOffsets leaves on the right and below each child.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            parent.getDecoratedBoundsWithMargins(child, bounds)
            c.drawRect(child.right.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
            c.drawRect(bounds.left.toFloat(), child.bottom.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
        }
    }
}
